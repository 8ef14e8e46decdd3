// Stand-in for the loading-dialog library's dialog settings; the splash screen builds the dialog.
package h.f.a.a;

import android.app.Dialog;
import android.content.Context;

import java.lang.ref.WeakReference;

public class f_2 {
    public final WeakReference<Context> a;
    public int b;
    public h_2 c_3;
    public int d;
    public String e;
    public float f;
    public int g = -1;
    public boolean h_3;
    public boolean i;
    public double j;
    public int k = -1;
    public Dialog l;

    public f_2(Context context) {
        a = new WeakReference<>(context);
    }
}
