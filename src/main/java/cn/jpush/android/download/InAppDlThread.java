/*
 * Downloads a URL into a file on a worker thread and reports each stage to a DownloadListener
 * under its segment index. Each attempt opens an HTTP GET, optionally with a Range header, seeks a
 * RandomAccessFile to the start offset, and copies the body in 10 KB chunks, reporting every
 * chunk. Volatile flags set from other threads by pause, resume, cancel and cancelByError are
 * checked between chunks. A pause holds the thread in a 30 ms sleep loop, and a cancel or error
 * seen mid-stream deletes the file. A failed attempt waits 5 seconds and retries, while an HTTP
 * status other than 200 or 206 ends the thread without retry.
 */
package cn.jpush.android.download;

import cn.jpush.android.log.Logger;
import cn.jpush.android.util.BaseThread;
import cn.jpush.android.util.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class InAppDlThread extends BaseThread {

    private static final String TAG = "InAppDlThread";

    public String url;
    public String savePath;
    public String fileName;
    public int startPos;
    public int endPos;
    // 第几段
    public int index;
    public DownloadListener listener;
    /**
     * Thread status in the entry's status codes; isDownloading and isPaused read it from other
     * threads.
     */
    public int state ;

    public volatile boolean paused;
    public volatile boolean canceled;
    public volatile boolean errored;
    public volatile boolean useRange;
    /**
     * Makes onDownloadPaused fire once per pause from inside the wait loop; pause and resume both
     * clear it.
     */
    public volatile boolean pauseNotified = false;
    // 执行下载的线程
    public volatile Thread runner;

    public InAppDlThread(InAppDlEntry entry, int index, int startPos, int endPos, DownloadListener listener) {
        this.threadName = "InAppDownloadThread";
        this.url = entry.downloadUrl;
        this.index = index;
        this.startPos = startPos;
        this.endPos = endPos;
        this.fileName = entry.generateFileName();
        this.savePath = entry.getSavePath();
        this.listener = listener;
        // Range requests need both the entry's choice and the server's support, and this is fixed
        // at construction.
        this.useRange = entry.isUseRange && entry.isSupportRange;
    }

    @Override
    public void download() {
        int downloadSize = 0; // 下载的总大小
        int tempPos = 0; // 缓存断开时大小
        int tryTimes = 0; // 失败尝试次数，最多重试5次
        runner = Thread.currentThread();

        // 判断是否支持断点续传,计算开始位置
        if (useRange) {
            // With ranges, counting starts at startPos, so bytes already on disk count toward
            // downloadSize and toward the Range start.
            downloadSize = startPos;
        }

        while (true) {
            try {
                File apkSaveFile = new File(savePath);
                state = 3;
                HttpURLConnection httpClient = null;
                RandomAccessFile threadFile = null;
                InputStream inStream = null;
                try {
                    Logger.d(TAG, "start downloadUrl: " + url);
                    URL downloadUrl = new URL(url);
                    httpClient = (HttpURLConnection) downloadUrl.openConnection();
                    httpClient.setRequestMethod("GET");
                    httpClient.setConnectTimeout(15000); // 设置服务器连接超时时间15s
                    httpClient.setReadTimeout(15000); // 设置服务器数据读取超时时间15s
                    httpClient.setRequestProperty("Connection", "Keep-Alive");
                    httpClient.setRequestProperty("Charset", "UTF-8");
                    httpClient.setRequestProperty("Accept-Encoding", "identity");
                    // 如果支持范围下载，就扔进去支持的范围
                    int downloadStart = 0;
                    if (useRange) {
                        downloadStart = downloadSize;
                        httpClient.setRequestProperty("Range", "bytes=" + downloadSize + "-" + endPos);
                        Logger.v(TAG, "use range download, startPos: " + downloadSize + ", endPos: " + endPos);
                    }
                    httpClient.connect();

                    // Mode "rwd" pushes every content write through to the storage device before
                    // write returns.
                    threadFile = new RandomAccessFile(apkSaveFile, "rwd");
                    threadFile.seek(downloadStart);

                    int responseCode = httpClient.getResponseCode();
                    httpClient.getContentLength();
                    // Both 200 and 206 are accepted; any other code fails at once with no retry.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        //获取数据输入流
                        inStream = httpClient.getInputStream();
                        byte[] buf = new byte[10240];
                        int bytesize = 0;
                        while ((bytesize = inStream.read(buf)) != -1) {
                            // A cancel or error seen between chunks deletes the partial file,
                            // reports a cancel, and ends the thread without retry.
                            if (canceled || errored) {
                                Logger.e(TAG, "user interrupt apk download task");
                                if (apkSaveFile.exists()) {
                                    apkSaveFile.delete();
                                }
                                if (listener != null) {
                                    listener.onDownloadCanceled(index);
                                }
                                return;
                            }
                            threadFile.write(buf, 0, bytesize);
                            downloadSize += bytesize;
                            // 首次下载直接通知，重试时需要判断一下最新的数值是不是已达到缓存断开前的大小
                            boolean isProgressChanged = tryTimes <= 0 || downloadSize >= tempPos;

                            if (listener != null) {
                                listener.onProgressChanged(index, bytesize, isProgressChanged);
                            }
                            // 判断是否是暂停
                            while (paused) {
                                // While paused the thread sleeps in 30 ms steps. An interrupt from
                                // cancel only repeats the sleep, and canceled or errored is
                                // checked after a sleep that completes.
                                state = 4;
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException e) {
                                    continue;
                                }
                                if (canceled || errored) {
                                    break;
                                }
                                if (paused && listener != null && !pauseNotified) {
                                    listener.onDownloadPaused(index);
                                    pauseNotified = true;
                                }
                            }
                        }
                        // When the stream ends, a flag set during the read decides the outcome.
                        // Only a clean end with no flag returns; the paused, cancelled and error
                        // branches fall through to the retry wait below.
                        if (paused) {
                            Logger.d(TAG, "download thread -> pause");
                            state = 4;
                            if (listener != null) {
                                listener.onDownloadPaused(index);
                            }
                        } else if (canceled) {
                            Logger.d(TAG, "download thread -> cancel");
                            state = 6;
                            if (listener != null) {
                                listener.onDownloadCanceled(index);
                            }
                        } else if (errored) {
                            Logger.d(TAG, "download thread -> error");
                            state = 8;
                            if (listener != null) {
                                listener.onDownloadError(index, "cancel manually by error");
                            }
                        } else {
                            Logger.d(TAG, "download thread -> completed");
                            state = 7;
                            if (listener != null){
                                listener.onDownloadCompleted(index);
                            }
                            return;
                        }
                    } else {
                        Logger.e(TAG, "download with server error, code: " + responseCode);
                        state = 8;
                        if (listener != null){
                            listener.onDownloadError(index, "server error:" + responseCode);
                        }
                        return;
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, "download apk, url: " + url + " failed, " + e.getMessage());
                    // Without ranges, a failure discards the file and restarts at 0, keeping the
                    // old count in tempPos so progress notifications stay off until that count is
                    // reached again.
                    if (!useRange && apkSaveFile.exists()) {
                        // 不支持断点续传，需要删除已经下载的内容从零开始
                        apkSaveFile.delete();
                        tempPos = downloadSize;
                        downloadSize = 0;
                    }
                    // A pause reported here is still followed by the retry wait; only a cancel
                    // ends the thread.
                    if (paused) {
                        Logger.e(TAG, "user pause download task");
                        state = 4;
                        if (listener != null) {
                            listener.onDownloadPaused(index);
                        }
                    } else if (canceled) {
                        Logger.e(TAG, "user cancel download task");
                        state = 6;
                        if (listener != null){
                            listener.onDownloadCanceled(index);
                        }
                        return;
                    }
                } finally {
                    if (httpClient != null) {
                        httpClient.disconnect();
                    }
                    if (inStream != null){
                        IoUtils.close(inStream);
                    }
                    if (threadFile != null){
                        IoUtils.close(threadFile);
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "http client execute error:" + e.getMessage());
            } catch (AssertionError assertionError) {
                // AssertionError is an Error, not an Exception, so it needs its own catch to stay
                // inside the retry loop.
                Logger.w(TAG, "Catch AssertionError to avoid http close crash - " + assertionError.toString());
            }

            // 失败尝试
            if (tryTimes >= 5) {
                // The first attempt runs with tryTimes 0, so the thread makes six attempts before
                // giving up, each later one after a 5 second sleep.
                Logger.e(TAG, "try times: " + tryTimes + " download apk failed.");
                state = 8;
                if (listener != null){
                    listener.onDownloadError(index, "try " + tryTimes + " times steal failed");
                }
                return;
            }
            tryTimes++;
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }

            // The listener hears of the retry before the next attempt, so the task can keep or
            // reset progress for it.
            if (listener != null){
                listener.onDownloadTryAgain(index);
            }
        }
    }

    /**
     * Only sets flags; the effect comes when download next checks paused between chunks.
     */
    public void pause() {
        Logger.d(TAG, "[pause], index: " + index);
        paused = true;
        pauseNotified = false;
    }

    public boolean isDownloading() {
        return state == 3;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public void cancel() {
        Logger.d(TAG, "[cancel], index: " + index);
        canceled = true;
        runner.interrupt();
    }

    public void cancelByError() {
        Logger.d(TAG, "[cancelByError], index: " + index);
        errored = true;
        runner.interrupt();
    }

    /**
     * Notifies the listener only if the thread was paused, and clears pauseNotified so a later
     * pause is reported again.
     */
    public void resume() {
        Logger.d(TAG, "[resume], index: " + index);
        if (paused) {
            paused = false;
            state = 3;
            if (listener != null) {
                listener.onDownloadResume(index);
            }
        }
        pauseNotified = false;
    }

    // 下载进度监听
    public interface DownloadListener {
        // 下载恢复
        void onDownloadResume(int index);
        // 下载进度变化
        void onProgressChanged(int index, int progress, boolean isNeedNotify);
        // 下载暂停
        void onDownloadPaused(int index);
        // 下载取消
        void onDownloadCanceled(int index);
        // 下载错误
        void onDownloadError(int index, String errMsg);
        // 下载再尝试
        void onDownloadTryAgain(int index);
        // 下载完成
        void onDownloadCompleted(int index);
    }
}
