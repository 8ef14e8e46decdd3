// Stand-in for the web-view library's URL loader: loads an address with its request headers.
package h.d.a;

import android.webkit.WebView;

import java.util.Map;

public class g1 {
    public final WebView webView;
    public final i0 b = new i0();

    public g1(WebView webView) {
        this.webView = webView;
    }

    public void a(String url, Map<String, String> headers) {
        webView.loadUrl(url, headers);
    }
}
