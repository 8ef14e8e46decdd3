// Stand-in for reporting to the push statistics server: it only logs the report.
package cn.jpush.android.stats;

import android.content.Context;

import cn.jpush.android.log.Logger;

public class StatReporter {
    public static void report(Context context, String messageId, int code, int type) {
        Logger.d("StatReporter", "report messageId: " + messageId + ", code: " + code + ", type: " + type);
    }
}
