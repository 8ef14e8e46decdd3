/*
 * Plain WebViewClient with no overrides that only keeps the activity it was made for.
 */
package app.shell.core;

import android.webkit.WebViewClient;

import com.ab.zl48c.MainActivity;

// 设置了 WebViewClient 后，页面内的链接在本 WebView 中打开
public class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
