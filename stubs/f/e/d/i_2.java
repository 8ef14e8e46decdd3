// Stand-in for the support library's NotificationManagerCompat.
package f.e.d;

import android.app.NotificationManager;
import android.content.Context;

public class i_2 {
    public final Context a;
    public final NotificationManager b;

    public i_2(Context context) {
        a = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
