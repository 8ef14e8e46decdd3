// Stand-in for the push SDK's entry point (the push service can't be had): keeps the application
// context where the download component reads it.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.local.JPushConstants;

public class JPushInterface {
    public static void resumePush(Context context) {
        JPushConstants.mApplicationContext = context.getApplicationContext();
    }
}
