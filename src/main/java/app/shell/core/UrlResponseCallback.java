/*
 * Turns HttpUtil's result into a UrlCallback action: a body that is non-empty after trimming
 * becomes the address, and anything else ends as a toast on the UI thread.
 */
package app.shell.core;

import android.text.TextUtils;

public class UrlResponseCallback {
    public UrlFetcher fetcher;
    public UrlCallback callback;

    public UrlResponseCallback(UrlFetcher fetcher, UrlCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    // 后台返回的正文即要打开的地址
    public void onResponse(String body) {
        // A body of only whitespace or newlines trims to empty and counts as a failure.
        String url = body.trim();
        if (TextUtils.isEmpty(url)) {
            onFailure("获取地址失败");
        } else {
            callback.onUrl(url);
        }
    }

    public void onFailure(String message) {
        callback.activity.runOnUiThread(new UrlCallback.MessageTask(callback, message));
    }
}
