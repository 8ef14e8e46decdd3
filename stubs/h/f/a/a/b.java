// Stand-in for the loading-dialog library's layout id.
package h.f.a.a;

import com.ab.zl48c.R;

public class b {
    public static final int z_loading_dialog = R.layout.z_loading_dialog;
}
