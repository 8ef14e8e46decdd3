// Stand-in for the web-view library's key event handler: back goes back in the page history.
package h.d.a;

import android.webkit.WebView;

public class g0 {
    public final WebView webView;

    public g0(WebView webView, d agentWeb) {
        this.webView = webView;
    }

    public boolean a() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
