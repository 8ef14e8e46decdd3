/*
 * Sends one HEAD request to learn a file's length and whether the server accepts byte ranges, and
 * reports once per run to a ConnectListener. stop may be called from another thread: it sets a
 * flag and disconnects the shared connection, which makes a blocked request throw. A set flag
 * always turns the outcome into a failure.
 */
package cn.jpush.android.download;

import cn.jpush.android.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

// 先向服务器询问文件长度及是否支持范围下载
public class LengthTask implements Runnable {
    private static final String TAG = "LengthTask";
    public final String url;
    public final ConnectListener listener;
    /**
     * Becomes false only at the end of run, before the listener is called, so a listener that
     * checks isRunning already sees false.
     */
    public volatile boolean running = true;
    public volatile boolean stopped = false;
    public volatile HttpURLConnection connection;

    public LengthTask(String url, ConnectListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    // 停止后以 onConnectFailed 结束
    public void stop() {
        stopped = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public void run() {
        String error = null;
        boolean isSupportRange = false;
        int fileLength = 0;
        try {
            if (!stopped) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int responseCode = connection.getResponseCode();
                // A non-200 status is recorded, but the headers are still read; the error then
                // decides the outcome.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = "server error:" + responseCode;
                }
                isSupportRange = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
                // This is -1 when the server gives no length, and it is passed on to
                // onConnectSuccess as is.
                fileLength = connection.getContentLength();
            }
        } catch (Throwable e) {
            error = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            running = false;
        }
        // Checked last, so a stop during the request overrides even a successful response.
        if (stopped) {
            error = "stopped";
        }
        Logger.d(TAG, "get length of " + url + ", length: " + fileLength + ", error: " + error);
        if (error == null) {
            listener.onConnectSuccess(isSupportRange, fileLength);
        } else {
            listener.onConnectFailed(error);
        }
    }

    public interface ConnectListener {
        void onConnectSuccess(boolean isSupportRange, int fileLength);

        void onConnectFailed(String message);
    }
}
