// Stand-in for the support library's ContextCompat: checks a permission of this app.
package f.e.e;

import android.content.Context;
import android.os.Process;

public class a {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
