/*
 * Robolectric tests of MainActivity started with a fixed url extra. They cover what the WebView
 * loads and with which settings, and how the back key moves through history or closes the
 * activity. They also cover how a picked or cancelled file reaches the page's callback.
 */
package com.ab.zl48c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.jpush.android.local.JPushConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingShadow.class)
public class MainActivityTest {
    private static final String URL = "https://site.example/page";

    // Keeps what the app asks of remote WebView debugging, which Robolectric's shadow drops.
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Null until the app calls the method, so the assertion against false also proves the call
         * happened.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    private MainActivity start() {
        Intent intent = new Intent().putExtra("url", URL);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        LinearLayout container = activity.findViewById(R.id.layout_webview);
        return (WebView) container.getChildAt(0);
    }

    private static void pressBack(Activity activity) {
        // Down and up are both sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsUrlInWebViewWithSettings() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.agentWeb.q.b.a_3.get("https://site.example"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals("User-Agent:Android", webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(false, DebuggingShadow.debugging); // not in a release build
        // Starting the activity must leave its application context in
        // JPushConstants.mApplicationContext, which DownloadCache.getDownloadDir reads.
        assertSame(activity.getApplicationContext(), JPushConstants.mApplicationContext);
        // links stay inside the WebView
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://site.example/next"));
    }

    @Test
    public void backKeyGoesBackInHistoryElseCloses() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        // With two history entries, the first back press goes back once and keeps the activity.
        // The second finds no earlier page, so it finishes the activity without calling goBack
        // again.
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory("https://site.example/next");
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputGetsPickedFileOrNothing() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        Uri picked = Uri.parse("content://files/photo.jpg");

        // Null FileChooserParams is passed, and the call must return true, meaning the callback
        // will be answered.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 belongs to the Uri-array callback path.
        assertEquals(2, picker.requestCode);
        // RESULT_OK with data must reach the page as a one-element array holding the picked Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // On cancel with no data, the callback still gets a non-null, empty array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(received.get(1));
        assertEquals(0, received.get(1).length);
    }
}
