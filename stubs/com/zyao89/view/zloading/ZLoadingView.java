// Stand-in for the loading-dialog library's animated view: an ImageView showing the layout's image.
package com.zyao89.view.zloading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import h.f.a.a.e;
import h.f.a.a.h_2;

public class ZLoadingView extends ImageView {
    public e b;

    public ZLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingBuilder(h_2 type) {
        b = new e();
    }
}
