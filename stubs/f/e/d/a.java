// Stand-in for the support library's ActivityCompat: asks for runtime permissions.
package f.e.d;

import android.app.Activity;
import android.os.Build;

public class a {
    public static void j(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
