/*
 * Hosts a web view that opens the address passed in the launching intent's "url" extra. onCreate
 * builds the web container through a builder, loads that address with a header map kept per
 * origin, and then sets debugging, over-scroll and web settings. The lifecycle methods pass pause,
 * resume and destroy on to the same web view reached through agentWeb. onKeyDown offers the back
 * key to an object that is created lazily and shared with onCreate. onActivityResult hands chooser
 * results to whichever upload callback field is set.
 */
package com.ab.zl48c;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import app.shell.core.AppWebChromeClient;
import app.shell.core.AppWebViewClient;

import cn.jpush.android.api.JPushInterface;

import f.b.k.j_2;

import h.d.a.d;
import h.d.a.d0;
import h.d.a.g0;
import h.d.a.g1;
import h.d.a.i0;
import h.d.a.l_2;
import h.d.a.n0;

import java.util.Map;

public class MainActivity extends j_2 {
    public d agentWeb;
    public LinearLayout webviewContainer;
    /**
     * Replaced in onCreate by the intent's "url" extra, so it is null when the extra is absent;
     * the origin step and the loader both take it as it is.
     */
    public String startUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Resumes push delivery on the application context before any view work, so it runs even
        // if the web setup later throws.
        JPushInterface.resumePush(this.getApplicationContext());

        webviewContainer = findViewById(R.id.layout_webview);

        startUrl = getIntent().getStringExtra("url");

        d.b builder = d.b(MainActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        builder.b = webviewContainer; // AgentWeb 的父控件及其布局参数
        builder.f = params;
        builder.c = -1;
        builder.i = -1;
        builder.k = 3;
        builder.l = d.e.STRICT_CHECK; // 严格模式
        builder.s = R.layout.agentweb_error_page; // 错误页布局
        builder.t = -1;
        builder.p = d0.c.DISALLOW;
        builder.h_3 = new AppWebChromeClient(this);
        builder.g = new AppWebViewClient(this);
        builder.q = true;
        if (builder.u == 1 && builder.b == null) {
            throw new NullPointerException("ViewGroup is null,Please check your parameters .");
        }

        // a() runs once, and runs again only if flag b is still false afterwards; agentWeb is read
        // from the wrapper only after that.
        d.d_2 preAgentWeb = new d.d_2(new d(builder, null));
        preAgentWeb.a();
        if (!preAgentWeb.b) {
            preAgentWeb.a();
        }

        agentWeb = preAgentWeb.a_3; // 得到 AgentWeb 的实例对象

        g1 urlLoader = agentWeb.q;
        i0 httpHeaders = urlLoader.b;
        // 以 scheme://authority 作为该地址请求头的键
        String origin;
        if (TextUtils.isEmpty(startUrl)) {
            origin = startUrl;
        } else {
            origin = "";
            Uri uri = null;
            try {
                uri = Uri.parse(startUrl);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (uri != null && !TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getAuthority())) {
                origin = uri.getScheme() + "://" + uri.getAuthority();
            }
        }
        Map<String, String> headers;
        // Reuses the map already stored for this origin, or stores a new empty one, so every load
        // for one origin shares a single header map.
        if (httpHeaders.a_3.get(origin) == null) {
            headers = new ArrayMap<>();
            httpHeaders.a_3.put(origin, headers);
        } else {
            headers = httpHeaders.a_3.get(origin);
        }
        urlLoader.a(startUrl, headers);

        // The indicator step runs only when there is an address to load; each link in the chain is
        // null-checked, so a missing controller just skips it.
        if (!TextUtils.isEmpty(startUrl)) {
            n0 indicatorController = agentWeb.f_3;
            l_2 indicator = null;
            if (indicatorController != null) {
                indicator = indicatorController.a;
            }

            if (indicator != null) {
                indicator.a();
            }
        }
        h.d.a.e.b = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app is built debuggable,
            // and only on API 19 and above where the call exists.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        WebSettings webSettings = agentWeb.c.l.getSettings();
        agentWeb.c.l.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Created lazily here and in onKeyDown; the null check keeps a single instance that both
        // methods share.
        if (agentWeb.j == null) {
            agentWeb.j = new g0(agentWeb.c.l, agentWeb.a());
        }
        agentWeb.j.a();

        // Cached content is used whenever it exists, even if stale, and the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存模式
        webSettings.setUserAgentString("User-Agent:Android"); //设置UA
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  //自适应屏幕
        webSettings.setLoadsImagesAutomatically(true); //设置自动加载图片
        webSettings.setNeedInitialFocus(true);
        webSettings.setLoadWithOverviewMode(true); // 自适应
        webSettings.setDomStorageEnabled(true); //启用DOM存储
        webSettings.setBuiltInZoomControls(false); // 不显示缩放工具
        webSettings.setSupportZoom(false); // 不支持缩放
        // File URLs may be loaded, but scripts on them may not read other file URLs or reach other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the activity's own teardown.
        agentWeb.c.l.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The web view pauses before the activity does, and in onResume it resumes after the
        // activity does, so it is active only while the activity is.
        agentWeb.c.l.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        agentWeb.c.l.onResume();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (agentWeb.j == null) {
            agentWeb.j = new g0(agentWeb.c.l, agentWeb.a());
        }
        g0 eventHandler = agentWeb.j;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed only when a() returns true; otherwise it falls through to
            // the default handling, as every other key does.
            boolean handled = eventHandler.a();
            if (handled) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Single-file callback for request code 1 and multi-file callback for request code 2; each is
     * answered once and then cleared.
     */
    public ValueCallback<Uri> fileUploadCallback;
    public ValueCallback<Uri[]> filePathsCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (this.fileUploadCallback == null) {
                return;
            }
            // A cancelled chooser, or one that returns no data, reports null so the page's pending
            // request is still completed.
            Uri result = ((data == null) || (resultCode != RESULT_OK)) ? null : data.getData();
            this.fileUploadCallback.onReceiveValue(result);
            this.fileUploadCallback = null;
        } else if (requestCode == 2) {
            if (this.filePathsCallback == null) {
                return;
            }
            // Only getData() is read, so at most one URI is delivered; no selection is sent as an
            // empty array rather than null.
            Uri result = ((data == null) || (resultCode != RESULT_OK)) ? null : data.getData();
            if (result != null) {
                this.filePathsCallback.onReceiveValue(new Uri[]{result});
            } else {
                this.filePathsCallback.onReceiveValue(new Uri[]{});
            }
            this.filePathsCallback = null;
        }
    }
}
