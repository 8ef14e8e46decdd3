/*
 * Drives the launcher activity through its start on Robolectric's main looper. It waits for the
 * loading dialog to go away, then advances the clock second by second while printing the
 * countdown. It then follows the first explicit activity start into MainActivity and prints what
 * its WebView loaded. The back end is stopped in finally, even when a step throws or no jump
 * happens.
 */
package com.ab.zl48c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackEndServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a tap on its icon would, in Robolectric, with the back end stand-in answering the
 * address given as -Durl, and prints what each screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackEndServer backEnd = new BackEndServer();
        // Key 48c gets the -Durl address, or the fallback when the property is absent.
        backEnd.addresses.put("48c", System.getProperty("url", "https://www.example.org/"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ab.zl48c");
            // The launcher class comes from the manifest's launch intent rather than being named
            // here.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("[" + launcher.getSimpleName() + "] started");
            Dialog loading = ShadowDialog.getLatestDialog();
            System.out.println("[" + launcher.getSimpleName() + "] loading dialog shown: " + (loading != null));
            // Up to 500 rounds of 20 ms; each round idles the main looper so posts from the HTTP
            // worker, such as closing the dialog, actually run.
            for (int i = 0; i < 500 && loading != null && loading.isShowing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView countdown = splash.findViewById(R.id.textView);
            // Prints the text at 0, 1, 2 and 3 seconds; idleFor moves the looper clock one second
            // and runs whatever fell due.
            for (int second = 0; second <= 3; second++) {
                if (second > 0) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                System.out.println("[" + launcher.getSimpleName() + "] countdown: " + countdown.getText());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("[" + launcher.getSimpleName() + "] message: " + ShadowToast.getTextOfLatestToast());
            }
            Intent jump = shadowOf(splash).getNextStartedActivity();
            // Implicit intents carry no component, so they are skipped until an explicit activity
            // start is found.
            while (jump != null && jump.getComponent() == null) {
                jump = shadowOf(splash).getNextStartedActivity(); // permission requests
            }
            if (jump == null) {
                System.out.println("[" + launcher.getSimpleName() + "] no jump");
                return;
            }
            System.out.println("[" + launcher.getSimpleName() + "] finishing: " + splash.isFinishing() + ", jumps to "
                    + jump.getComponent().getShortClassName() + " with url " + jump.getStringExtra("url"));
            // Built from the intent that the splash started, so it gets the same url extra.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, jump).setup().get();
            LinearLayout container = main.findViewById(R.id.layout_webview);
            WebView webView = (WebView) container.getChildAt(0);
            System.out.println("[MainActivity] WebView loaded: " + shadowOf(webView).getLastLoadedUrl()
                    + " (user agent " + webView.getSettings().getUserAgentString() + ")");
        } finally {
            backEnd.stop();
        }
    }
}
