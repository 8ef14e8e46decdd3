/*
 * Drives one app download. When the file length is unknown it first learns it through LengthTask,
 * then either reuses a matching finished file or starts a single InAppDlThread that writes to the
 * entry's save path. Thread callbacks come back through the synchronized DownloadListener methods,
 * which update threadStates and the shared entry. Each state change is posted to the handler as a
 * message whose what code names the event and whose obj is the entry. pause, resume and cancel set
 * volatile flags and forward to the threads in a matching state. A finished download is recorded
 * in DownloadCache under the MD5 of its URL, which later lets isApkDownloaded skip the work.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.log.Logger;
import cn.jpush.android.stats.StatReporter;
import cn.jpush.android.util.Md5Util;

import java.io.File;
import java.util.LinkedHashMap;

public class InAppDlTask implements LengthTask.ConnectListener, InAppDlThread.DownloadListener {

    private static final String TAG = "InAppDlTask";
    public final InAppDlEntry entry;
    public final Handler handler;
    // 是否暂停
    public volatile boolean paused = false;
    // 是否取消
    public volatile boolean canceled = false;

    public LengthTask lengthTask;
    public InAppDlThread[] downloadThreads;
    /**
     * Per-thread status in the entry's status codes, indexed like downloadThreads; each callback
     * folds these into one entry status.
     */
    public int[] threadStates;
    /**
     * Time of the last throttled progress update, in milliseconds.
     */
    public long lastProgressTime = 0;

    public Context context;

    public InAppDlTask(Context context, InAppDlEntry entry , Handler handler) {
        this.entry = entry;
        this.handler = handler;
        this.context = context;
    }

    /**
     * A known totalLength skips the length request. Otherwise the entry goes to waiting (2), and
     * the result arrives later in onConnectSuccess or onConnectFailed from the executor.
     */
    public void start() {
        if (entry.totalLength > 0) {
            Logger.d(TAG, "no need to request content length!");
            startDownload();
        } else {
            Logger.d(TAG, "start download, first to get download file length");
            entry.status = 2;
            notifyStatus(entry, 6);
            lengthTask = new LengthTask(entry.downloadUrl, this);
            JCoreHelper.futureExecutor(context, lengthTask);
        }
    }

    public void pause() {
        // The flag is set before forwarding, so onConnectFailed, if it runs afterwards, reports a
        // pause rather than a failure.
        paused = true;
        if (lengthTask != null && lengthTask.isRunning()) {
            lengthTask.stop();
        }
        if (downloadThreads != null && downloadThreads.length > 0) {
            for (InAppDlThread thread : downloadThreads) {
                // Only threads that are currently downloading (state 3) are paused; threads that
                // are already paused or finished are left alone.
                if (thread != null && thread.isDownloading()) {
                    thread.pause();
                }
            }
        }
    }

    public void resume() {
        paused = false;
        if (lengthTask != null && lengthTask.isRunning()) {
            lengthTask.stop();
        }
        if (downloadThreads != null && downloadThreads.length > 0) {
            for (InAppDlThread thread : downloadThreads) {
                if (thread != null && thread.isPaused()) {
                    thread.resume();
                }
            }
        }
    }

    public void cancel() {
        canceled = true;
        if (lengthTask != null && lengthTask.isRunning()) {
            lengthTask.stop();
        }
        if (downloadThreads != null && downloadThreads.length > 0) {
            for (InAppDlThread thread : downloadThreads) {
                // Both downloading and paused threads are cancelled, so a paused thread also gets
                // its canceled flag and an interrupt.
                if (thread != null && (thread.isDownloading() || thread.isPaused())) {
                    thread.cancel();
                }
            }
        }
    }

    @Override
    public void onConnectSuccess(boolean isSupportRange, int fileLength) {
        Logger.d(TAG, "connect success, start download, fileSize: " + fileLength);
        try {
            StatReporter.report(context, entry.messageId, 1261, 0);
            entry.totalLength = fileLength;
            entry.isSupportRange = isSupportRange;
            startDownload();
        } catch (Throwable e) {
            Logger.e(TAG, "[onConnectSuccess] error, " + e.getMessage());
        }
    }

    @Override
    public void onConnectFailed(String message) {
        try {
            // A failure while the user has paused or cancelled is reported as status 4 or 6 with
            // what code 7; only a failure nobody asked for marks the entry failed.
            if ((!paused) && (!canceled)) {
                entry.status = 8;
                notifyStatus(entry, 5);
                Logger.e(TAG, "connect failed, error: " + message);
            } else {
                entry.status = paused ? 4 : 6;
                notifyStatus(entry, 7);
                Logger.d(TAG, "user pause or cancel download, isPause: " + paused + ", isCanceled: " + canceled);
            }
            StatReporter.report(context, entry.messageId, 1260, 0);
        } catch (Throwable e) {
            Logger.e(TAG, "[onConnectFailed] error, " + e.getMessage());
        }
    }

    private void startDownload() {
        if (isApkDownloaded(entry)) {
            // 下载过了，并且存在目录下，则不再单独分配空间，使用这个路径就行了.
            entry.status = 7;
            entry.percent = 100;
            StatReporter.report(context, entry.messageId, 1264, 0);
            notifyStatus(entry, 9);
            Logger.d(TAG, "apk file download already, use install directory, path: " + entry.getSavePath());
        } else {
            // 直接走下载
            startSingleThreadDownload();
        }
    }

    /**
     * Counts the file as finished only when three things hold: it exists, its size equals
     * totalLength, and the cache holds an entry for the same URL hash with a matching save path.
     * For example, a 2048-byte file with totalLength 2048 but no cache entry still returns false
     * and is downloaded again.
     */
    private boolean isApkDownloaded(InAppDlEntry entry) {
        boolean isFinish = false;
        String savePath = entry.getSavePath();
        File apkSaveFile = new File(savePath);
        if (apkSaveFile.exists() && apkSaveFile.length() == entry.totalLength) {
            // 判断当前路径下的文件和缓存下来的下载完成的路径是否相同
            String keyURL = Md5Util.md5(entry.downloadUrl);
            InAppDlEntry entry4Cache = DownloadCache.getCache(context).get(keyURL);
            if (entry4Cache != null) {
                Logger.d(TAG, "[checkApkDownloadAlready] keyURL(md5): " + keyURL
                        + ", cacheDownloadPath: " + entry4Cache.getSavePath());
                isFinish = savePath.equals(entry4Cache.getSavePath());
            }
        }
        return isFinish;
    }

    private void startSingleThreadDownload() {
        try {
            entry.status = 3;
            notifyStatus(entry, 1);

            downloadThreads = new InAppDlThread[1];
            // One thread covers the whole file, from currentLength to totalLength, so a ranged
            // resume continues where the entry stopped. threadStates is sized to match before the
            // thread is submitted, so its callbacks can index it.
            downloadThreads[0] = new InAppDlThread(entry, 0, entry.currentLength, entry.totalLength, this);
            threadStates = new int[downloadThreads.length];
            JCoreHelper.futureExecutor(context, downloadThreads[0]);

            StatReporter.report(context, entry.messageId, 1239, 0);
        } catch (Throwable e) {
            Logger.e(TAG, "[startSingleThreadDownload] download failed, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadResume(int index) {
        try {
            threadStates[index] = 3;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7
                        && threadStates[i] != 3) {
                    return;
                }
            }

            Logger.i(TAG, "download resume, index: " + index);
            entry.status = 3 ;
            notifyStatus(entry, 8);
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadResume] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onProgressChanged(int index, int progress, boolean isNeedNotify) {
        try {
            // Bytes are added on every call, but percent and the notification are limited to once
            // per second. The long cast keeps currentLength * 100 from overflowing int; for
            // example, 30,000,000 of 60,000,000 bytes gives 50.
            entry.currentLength += progress;
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastProgressTime) > 1000L) {
                lastProgressTime = nowTime;
                if (entry.totalLength > 0) {
                    entry.percent = (int) ((long) entry.currentLength * 100 / entry.totalLength);
                }
                // Logs only when percent is a multiple of 20.
                if ((entry.percent % 20) == 0) {
                    Logger.i(TAG, "download progress update, progress: " + progress
                            + ", percent: " + entry.percent + ", update: " + isNeedNotify);
                }
                // A retrying non-ranged thread passes false until it has fetched again the bytes
                // it had before the failure, so no progress is posted while it covers that ground.
                if (isNeedNotify) {
                    notifyStatus(entry, 2);
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "[onProgressChanged] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadPaused(int index) {
        try {
            threadStates[index] = 4;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7
                        && threadStates[i] != 4) {
                    return;
                }
            }

            Logger.i(TAG, "download pause, index: " + index);
            entry.status = 4;
            notifyStatus(entry, 3);
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadPaused] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadCanceled(int index) {
        try {
            threadStates[index] = 6;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7
                        && threadStates[i] != 6) {
                    return;
                }
            }

            Logger.i(TAG, "download cancel, index: " + index);
            entry.status = 6;
            entry.resetProgress();
            notifyStatus(entry, 7);
            StatReporter.report(context, entry.messageId, 1243, 0);
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadCanceled] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadError(int index, String s) {
        Logger.e(TAG, "[onDownloadError] error:" + s);
        try {
            threadStates[index] = 8;
            // 如果有一个线程没有完全将其他的线程取消，再取消其他线程
            boolean isAllCanceled = true;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7
                        && threadStates[i] != 8) {
                    this.downloadThreads[i].cancelByError();
                    isAllCanceled = false;
                    break;
                }
            }
            if (isAllCanceled) {
                entry.status = 8;
                notifyStatus(entry, 5);
                StatReporter.report(context, entry.messageId,
                        1244, 0);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadError] process error: " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadTryAgain(int index) {
        try {
            threadStates[index] = 6;
            boolean isAllCanceled = true;
            for (int i = 0; i < threadStates.length; i++) {
                if (threadStates[i] != 7
                        && threadStates[i] != 6) {
                    isAllCanceled = false;
                    break;
                }
            }

            if (isAllCanceled) {
                Logger.i(TAG, "connect error, try download again, index: " + index);
                entry.status = 3;
                boolean isRanged = entry.isSupportRange && entry.isUseRange;
                if (isRanged) {
                    notifyStatus(entry, 2);
                } else {
                    entry.resetProgress();
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadTryAgain] error, " + e.getMessage());
        }
    }

    @Override
    public synchronized void onDownloadCompleted(int index) {
        Logger.d(TAG, "download completed");
        try {
            threadStates[index] = 7;
            // 如果有一个线程没有下载完就未下载完成
            boolean isAllFinished = true;
            for (int i = 0; i < threadStates.length; i++) {
                int state = threadStates[i];
                if (state != 7) {
                    isAllFinished = false;
                    break;
                }
            }
            if (!isAllFinished) {
                return;
            }
            if (entry.totalLength > 0 && entry.currentLength != entry.totalLength) {
                entry.status = 8;
                entry.resetProgress();
                notifyStatus(entry, 5);
                Logger.e(TAG, "download completed, file is error, reset it");
                StatReporter.report(context, entry.messageId, 1244, 0);
            } else {
                entry.status = 7;
                entry.percent = 100;
                notifyStatus(entry, 4);
                StatReporter.report(context, entry.messageId, 1245, 0);
                Logger.d(TAG, "download completed, file is ok");

                LinkedHashMap<String, InAppDlEntry> dlEntryMap = DownloadCache.getCache(context);
                String keyURL = Md5Util.md5(entry.downloadUrl);
                // The cache is written only when the URL hash is not yet present, so an existing
                // record is kept unchanged.
                if (!dlEntryMap.containsKey(keyURL)) {
                    dlEntryMap.put(keyURL, entry);
                    DownloadCache.saveCache(context, dlEntryMap);
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "[onDownloadCompleted] error, " + e.getMessage());
        }
    }

    // what: 1 开始下载, 2 进度更新, 3 暂停, 4 下载完成, 5 下载失败, 6 获取文件长度, 7 暂停或取消, 8 恢复, 9 已下载过
    private void notifyStatus(InAppDlEntry dlEntry, int what) {
        try {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = dlEntry;
            handler.sendMessage(msg);
            //noinspection BusyWait
            Thread.sleep(10);
        } catch (Throwable ex) {
            Logger.e(TAG, "[notifyUpdate] error, " + ex.getMessage());
        }
    }
}
