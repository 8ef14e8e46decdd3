/*
 * Runs one-shot HTTP GET requests on a shared cached thread pool and reports to a
 * UrlResponseCallback from that worker thread, not from the UI thread. A 200 body is read whole
 * and decoded as UTF-8. Any other status, a timeout or an exception goes to onFailure with a
 * message instead.
 */
package app.shell.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtil {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    // 在子线程发起 GET 请求，结果交给回调
    public static void get(final String url, final UrlResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both limits are 15 seconds; exceeding either one throws, and the catch below
                    // reports it.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        callback.onFailure("服务器错误：" + responseCode);
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    callback.onResponse(body.toString("UTF-8"));
                } catch (Exception e) {
                    callback.onFailure("请求失败：" + e.getMessage());
                } finally {
                    // Runs alike after success, after failure and after the early return on a bad
                    // status.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
