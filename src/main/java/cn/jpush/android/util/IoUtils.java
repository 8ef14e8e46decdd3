/*
 * Closes quietly: null is skipped, and anything thrown by close is swallowed.
 */
package cn.jpush.android.util;

import java.io.Closeable;

public class IoUtils {
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
