// Stand-in for the support library's compat activity, the base of both screens: a plain Activity.
package f.b.k;

import android.app.Activity;

public class j_2 extends Activity {
}
