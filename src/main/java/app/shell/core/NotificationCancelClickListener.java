/*
 * Dialog button listener that only dismisses the dialog; the stored activity is not used and no
 * settings are changed.
 */
package app.shell.core;

import android.content.DialogInterface;

import com.ab.zl48c.SplashActivity;

public class NotificationCancelClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public NotificationCancelClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
