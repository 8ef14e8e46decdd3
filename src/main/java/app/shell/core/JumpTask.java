/*
 * Leaves the splash screen: starts MainActivity with the address as the "url" extra, then finishes
 * the splash activity so it leaves the back stack.
 */
package app.shell.core;

import android.content.Intent;

import com.ab.zl48c.MainActivity;
import com.ab.zl48c.SplashActivity;

public class JumpTask implements Runnable {
    public final SplashActivity activity;
    public final String url;

    public JumpTask(SplashActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.finish();
    }
}
