/*
 * Runs SplashActivity under Robolectric against a local HTTPS back end, and checks what the screen
 * does with its answer. Each test fills the back end's address map before launch(). launch()
 * returns only once that answer has closed the loading dialog. The test then advances the main
 * looper's clock to reach timed steps: the countdown and jump to MainActivity, toasts for no
 * network or an unknown app, the storage permission request, and the notification settings dialog.
 * Every test gets a new back end in startBackEnd and loses it in stopBackEnd.
 */
package com.ab.zl48c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import backend.BackEndServer;

import com.zyao89.view.zloading.ZLoadingTextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Remade for each test; entries must be put into its addresses map before launch(), because
     * the request is answered during launch.
     */
    private BackEndServer backEnd;

    @Before
    public void startBackEnd() throws Exception {
        backEnd = new BackEndServer();
        // Both storage permissions start granted, so a test sees a permission request only after
        // it denies one itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    @After
    public void stopBackEnd() {
        // Stopping releases the loopback port (443), so the next test's server can bind it again.
        backEnd.stop();
    }

    // Starts the splash as the launcher does and waits until the back end's answer closed the loading dialog.
    private SplashActivity launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Checking the text first makes sure the dialog being awaited is the loading dialog and
        // not one shown later.
        assertEquals("正在获取数据，请稍后...", ((ZLoadingTextView) loading.findViewById(R.id.z_text_view)).text);
        // Polls for up to 500 × 20 ms = 10 s of real time: the sleep gives the network thread time
        // to answer, and idle() runs whatever it posted to the main thread, including closing the
        // dialog.
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if no answer closed the dialog within those 10 s.
        assertFalse(loading.isShowing());
        return activity;
    }

    @Test
    public void addressFromBackEndOpensWebScreenAfterCountdown() throws Exception {
        // Registering "48c" is what makes the back end answer 200 with this address; without it
        // the answer is 404, as in unknownAppShowsMessage.
        backEnd.addresses.put("48c", "https://site.example/home");
        SplashActivity activity = launch();
        TextView countdown = activity.findViewById(R.id.textView);
        // After 1.5 s the countdown still reads "1s" and nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("1s", countdown.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Two more seconds (3.5 s in all) carry the clock past the end of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("正在跳转", countdown.getText().toString());
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("https://site.example/home", jump.getStringExtra("url"));
        // After starting MainActivity the splash finishes itself, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksOnlyForStoragePermissionsNotGranted() throws Exception {
        // Only WRITE is denied and READ stays granted from startBackEnd, so the request must name
        // exactly one permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        SplashActivity activity = launch();
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void noNetworkShowsMessage() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network means no connection. The address is still registered, so the
        // missing jump can only come from the network check and not from a 404.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        backEnd.addresses.put("48c", "https://site.example/home");
        SplashActivity activity = launch();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        // Five seconds is longer than the 3.5 s that brings the jump in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownAppShowsMessage() throws Exception {
        // No address is registered, so the back end answers 404 and the toast must carry that
        // code.
        SplashActivity activity = launch();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationsOffAsksToOpenSettings() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        SplashActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请在“通知”中打开通知权限", shadowOf(dialog).getMessage().toString());

        // The negative button only dismisses the dialog; no activity may be started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The negative click dismissed the dialog, so it is shown again to press the positive
        // button on the same instance.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openInBrowserStartsViewIntent() throws Exception {
        SplashActivity activity = launch();
        // Called statically on an already launched activity, so shadowOf(activity) records the
        // started intent.
        SplashActivity.openInBrowser(activity, "https://site.example/doc");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://site.example/doc", view.getDataString());
    }
}
