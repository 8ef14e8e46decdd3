/*
 * Last step of fetching the start address, run on the UI thread: the loading dialog is closed,
 * then either the splash countdown toward the address starts or a failure message shows as a long
 * toast.
 */
package app.shell.core;

import android.widget.Toast;

import com.ab.zl48c.SplashActivity;

import f.b.k.m;

public class UrlCallback {
    public SplashActivity activity;

    public UrlCallback(SplashActivity activity) {
        this.activity = activity;
    }

    public void onUrl(final String url) {
        // onUrl is reached from the HTTP worker thread, so the dialog and countdown work is posted
        // to the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeLoadingDialog();
                SplashActivity.startCountdownAndJump(activity, url);
            }
        });
    }

    // SplashActivity 在发起请求前已创建加载框
    static void closeLoadingDialog() {
        m.e.w.l.dismiss();
    }

    public static class MessageTask implements Runnable {
        public final UrlCallback callback;
        public final String message;

        public MessageTask(UrlCallback callback, String message) {
            this.callback = callback;
            this.message = message;
        }

        @Override
        public void run() {
            closeLoadingDialog();
            Toast.makeText(callback.activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
