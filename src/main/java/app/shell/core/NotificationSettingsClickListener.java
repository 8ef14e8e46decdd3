/*
 * Dialog button listener that opens this app's notification-related screen in the system settings.
 */
package app.shell.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ab.zl48c.SplashActivity;

public class NotificationSettingsClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public NotificationSettingsClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    // 打开本应用的通知设置
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // Android 8.0 and later have a per-app notification settings screen keyed by package name;
        // older versions fall back to the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
