// Stand-in for the loading-dialog library's view ids (the app's own layout, z_loading_dialog).
package h.f.a.a;

import com.ab.zl48c.R;

public class a {
    public static final int z_loading = R.id.z_loading;
    public static final int z_loading_view = R.id.z_loading_view;
    public static final int z_text_view = R.id.z_text_view;
    public static final int z_custom_text_view = R.id.z_custom_text_view;
}
