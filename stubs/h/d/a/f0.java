// Stand-in for the web-view library's holder of the WebView.
package h.d.a;

import android.webkit.WebView;

public class f0 {
    public final WebView l;

    public f0(WebView webView) {
        l = webView;
    }
}
