/*
 * Lets a page's file input open the system picker for any openable file. Each path first stores
 * the page's callback on the activity, then starts the picker with its own request code: 2 for the
 * Uri-array callback and 1 for the single-Uri one. This lets the activity's result reach the right
 * callback.
 */
package app.shell.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ab.zl48c.MainActivity;

public class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    // Android 5.0 及以上的文件选择
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        activity.filePathsCallback = filePathCallback;
        activity.startActivityForResult(pickFileIntent(), 2);
        // Returning true tells WebView that the app will answer the callback itself.
        return true;
    }

    // Android 5.0 以下的文件选择
    public void openFileChooser(ValueCallback<Uri> uploadCallback, String acceptType, String capture) {
        activity.fileUploadCallback = uploadCallback;
        activity.startActivityForResult(pickFileIntent(), 1);
    }

    private static Intent pickFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return Intent.createChooser(intent, null);
    }
}
