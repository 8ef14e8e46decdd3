/*
 * Keeps an activity and a context; the class defines no methods that use them.
 */
package app.shell.core.permission;

import android.app.Activity;
import android.content.Context;

public class PermissionRequester {
    public final Activity activity;
    public final Context context;

    public PermissionRequester(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }
}
