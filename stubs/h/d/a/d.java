// Stand-in for the web-view library's main class: puts a WebView into the builder's parent.
package h.d.a;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class d {
    public f0 c;
    public g1 q;
    public n0 f_3;
    public g0 j;

    /**
     * Only the builder's activity, parent, layout parameters and both clients are read here; the
     * rest of its settings take no effect in this stub, unlike the library, which applies them.
     */
    public d(b builder, Object unused) {
        WebView webView = new WebView(builder.a);
        builder.b.addView(webView, builder.f);
        webView.setWebChromeClient(builder.h_3);
        webView.setWebViewClient(builder.g);
        c = new f0(webView);
        q = new g1(webView);
    }

    public static b b(Activity activity) {
        b builder = new b();
        builder.a = activity;
        return builder;
    }

    public d a() {
        return this;
    }

    public static class b {
        public Activity a;
        public ViewGroup b;
        public ViewGroup.LayoutParams f;
        public int c;
        public int i;
        public int k;
        public e l;
        public int s;
        public int t;
        public d0.c p;
        public WebChromeClient h_3;
        public WebViewClient g;
        public boolean q;
        public int u;
    }

    public enum e {
        STRICT_CHECK
    }

    public static class d_2 {
        public final d a_3;
        public boolean b;

        public d_2(d agentWeb) {
            a_3 = agentWeb;
        }

        public d_2 a() {
            b = true;
            return this;
        }
    }
}
