package cn.jpush.android.local;

import android.content.Context;

public class JPushConstants {
    // 由 JPushInterface 保存的应用 Context
    public static Context mApplicationContext;
}
