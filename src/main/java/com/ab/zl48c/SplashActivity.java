/*
 * Shows a splash screen that checks notification and storage permissions, shows a loading dialog
 * that the user cannot dismiss, and then asks the network for the address to open. SplashCountdown
 * writes the remaining seconds into countdownText. startCountdownAndJump starts that three-second
 * timer and posts a JumpTask with the same delay, so the text reaches its end about when the jump
 * runs. The fetch goes through urlFetcher and a UrlCallback bound to this activity. When there is
 * no network the callback is given a message on the UI thread instead.
 */
package com.ab.zl48c;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.shell.core.HttpUtil;
import app.shell.core.JumpTask;
import app.shell.core.NotificationCancelClickListener;
import app.shell.core.NotificationSettingsClickListener;
import app.shell.core.UrlCallback;
import app.shell.core.UrlFetcher;
import app.shell.core.UrlResponseCallback;
import app.shell.core.permission.PermissionRequester;

import com.zyao89.view.zloading.ZLoadingTextView;
import com.zyao89.view.zloading.ZLoadingView;

import f.b.k.j_2;
import f.b.k.m;
import f.e.d.i_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SplashActivity extends j_2 {
    public TextView countdownText;
    public UrlFetcher urlFetcher;
    public SplashCountdown countdownTimer;
    public PermissionRequester permissionRequester;

    /**
     * Counts down on the main thread and only updates countdownText; leaving the screen is handled
     * by the JumpTask that is posted separately.
     */
    public class SplashCountdown extends CountDownTimer {
        public SplashCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2999 ms left shows "2s" and 999 ms shows "0s".
            countdownText.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            countdownText.setText("正在跳转");
        }
    }

    /**
     * Hands the address to any app that can view it, via an ACTION_VIEW intent.
     */
    public static void openInBrowser(SplashActivity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // 启动倒计时，3 秒后跳转
    public static void startCountdownAndJump(SplashActivity activity, String url) {
        activity.countdownTimer.start();
        // The Handler binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread; the 3000 ms delay matches the timer length set in
        // onCreate.
        new Handler().postDelayed(new JumpTask(activity, url), 3000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout draw under a transparent status bar on API 21 and above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        }
        setContentView(R.layout.activity_splash);

        countdownText = findViewById(R.id.textView);
        i_2 notificationCompat = new i_2(this);
        boolean notificationsEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the system's areNotificationsEnabled answer is used directly.
            notificationsEnabled = notificationCompat.b.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 旧系统通过反射查询通知的 AppOps 状态
            AppOpsManager appOps = (AppOpsManager) notificationCompat.a.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = notificationCompat.a.getApplicationInfo();
            String packageName = notificationCompat.a.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                // checkOpNoThrow is looked up by reflection; a result of 0 (MODE_ALLOWED) counts
                // as enabled.
                Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                int op = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                notificationsEnabled = (Integer) checkOpNoThrow.invoke(appOps, op, uid, packageName) == 0;
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                // Any reflection failure counts as enabled, so the dialog is not shown when the
                // state cannot be read.
                notificationsEnabled = true;
            }
        } else {
            notificationsEnabled = true;
        }
        if (!notificationsEnabled) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("请在“通知”中打开通知权限")
                    .setNegativeButton("取消", new NotificationCancelClickListener(this))
                    .setPositiveButton("去设置", new NotificationSettingsClickListener(this)).create();
            dialog.show();
            // Buttons are recoloured only after show(), since the dialog's buttons exist only from
            // that point.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        }
        countdownText.getBackground().setAlpha(100);
        // Runs 3000 ms with 1000 ms ticks, which gives roughly the "2s", "1s", "0s" readings
        // before onFinish.
        countdownTimer = new SplashCountdown(3000, 1000);
        urlFetcher = new UrlFetcher(this);
        permissionRequester = new PermissionRequester(this, this);
        // Each storage permission is checked on its own, and each missing one leads to its own
        // request with code 1, so both requests share one code.
        if (f.e.e.a.a(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            f.e.d.a.j(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        if (f.e.e.a.a(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            f.e.d.a.j(SplashActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        h.f.a.a.f_2 loadingBuilder = new h.f.a.a.f_2(this);
        // The builder is also stored in a static field, so it can be reached outside this method.
        m.e.w = loadingBuilder;
        loadingBuilder.c_3 = h.f.a.a.h_2.CIRCLE;
        loadingBuilder.d = Color.BLUE;
        loadingBuilder.e = "正在获取数据，请稍后...";
        loadingBuilder.i = false;
        loadingBuilder.h_3 = false;

        Dialog loadingDialog = loadingBuilder.l;
        // The dialog is built only when the builder holds none yet; a dialog already held is shown
        // as it is.
        if (loadingDialog == null) {
            if (loadingBuilder.a.get() == null) {
                throw new RuntimeException("Context is null...");
            }
            Dialog previous = loadingBuilder.l;
            if (previous != null) {
                previous.cancel();
                loadingBuilder.l = null;
            }
            loadingBuilder.l = new Dialog(loadingBuilder.a.get(), loadingBuilder.b);
            if (loadingBuilder.a.get() == null) {
                throw new RuntimeException("Context is null...");
            }
            View content = View.inflate(loadingBuilder.a.get(), h.f.a.a.b.z_loading_dialog, null);
            LinearLayout container = content.findViewById(h.f.a.a.a.z_loading);
            if (loadingBuilder.k != -1) {
                Drawable background = container.getBackground();
                if (background != null) {
                    background.setAlpha(Color.alpha(loadingBuilder.k));
                    background.setColorFilter(loadingBuilder.k, PorterDuff.Mode.SRC_ATOP);
                }
            }
            ZLoadingView loadingView = content.findViewById(h.f.a.a.a.z_loading_view);
            ZLoadingTextView loadingText = content.findViewById(h.f.a.a.a.z_text_view);
            TextView customText = content.findViewById(h.f.a.a.a.z_custom_text_view);
            // Text goes to the plain text view only when a positive size is set; otherwise it goes
            // to the animated text view. In both cases a color of -1 falls back to d, set to blue
            // above.
            if (loadingBuilder.f > 0.0F && !TextUtils.isEmpty(loadingBuilder.e)) {
                customText.setVisibility(View.VISIBLE);
                customText.setText(loadingBuilder.e);
                customText.setTextSize(loadingBuilder.f);
                int textColor = loadingBuilder.g;
                customText.setTextColor(textColor == -1 ? loadingBuilder.d : textColor);
            } else if (!TextUtils.isEmpty(loadingBuilder.e)) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(loadingBuilder.e);
                int textColor = loadingBuilder.g;
                loadingText.setColorFilter(textColor == -1 ? loadingBuilder.d : textColor, PorterDuff.Mode.SRC_ATOP);
            }
            loadingView.setLoadingBuilder(loadingBuilder.c_3);
            h.f.a.a.e viewBuilder = loadingView.b;
            if (viewBuilder != null) {
                double durationTime = loadingBuilder.j;
                // A duration of zero or less becomes 1.0, e.g. j = 0 gives 1.0.
                viewBuilder.f = durationTime <= 0.0 ? 1.0 : durationTime;
            }
            loadingView.setColorFilter(loadingBuilder.d, PorterDuff.Mode.SRC_ATOP);
            loadingBuilder.l.setContentView(content);
            // Both flags were set to false above, so neither the back key nor a touch outside
            // closes the dialog; it stays until closed elsewhere.
            loadingBuilder.l.setCancelable(loadingBuilder.h_3);
            loadingBuilder.l.setCanceledOnTouchOutside(loadingBuilder.i);
            loadingDialog = loadingBuilder.l;
        }
        loadingDialog.show();

        UrlCallback callback = new UrlCallback(this);
        boolean networkAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) urlFetcher.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A missing ConnectivityManager or a null active network counts as offline.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                networkAvailable = true;
            }
        }
        if (!networkAvailable) {
            // The offline message is posted to the UI thread through the same callback that would
            // receive a fetched address.
            callback.activity.runOnUiThread(new UrlCallback.MessageTask(callback, "网络不可用"));
        } else {
            // The response handler wraps both urlFetcher and callback, so the result passes back
            // through the fetcher to this activity.
            HttpUtil.get("https://api.example/get_url/48c", new UrlResponseCallback(urlFetcher, callback));
        }
    }
}
