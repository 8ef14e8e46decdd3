/*
 * Persists finished download entries in private SharedPreferences as a JSON array of each entry's
 * JSON string. It loads them back as an insertion-ordered map keyed by the MD5 of the download
 * URL. Callers read with getCache, change the map, then write it all back with saveCache. Both
 * methods lock on the class, so calls from different threads run one at a time.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.util.Md5Util;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONArray;

// 已下载完成的条目，以地址的 MD5 为键，保存在应用私有存储中
public class DownloadCache {
    private static final String PREFS_NAME = "jpush_inapp_download";
    private static final String KEY_ENTRIES = "entries";

    public static String getDownloadDir() {
        Context context = JPushConstants.mApplicationContext;
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), "inapp_download").getAbsolutePath();
    }

    public static synchronized LinkedHashMap<String, InAppDlEntry> getCache(Context context) {
        LinkedHashMap<String, InAppDlEntry> cache = new LinkedHashMap<>();
        try {
            JSONArray entries = new JSONArray(prefs(context).getString(KEY_ENTRIES, "[]"));
            for (int i = 0; i < entries.length(); i++) {
                InAppDlEntry entry = InAppDlEntry.fromJson(entries.getString(i));
                if (entry != null) {
                    // A URL listed twice keeps its first position in the map, with the later entry
                    // as its value.
                    cache.put(Md5Util.md5(entry.downloadUrl), entry);
                }
            }
        } catch (Throwable e) {
            // 缓存损坏时当作空缓存
        }
        return cache;
    }

    public static synchronized void saveCache(Context context, LinkedHashMap<String, InAppDlEntry> cache) {
        JSONArray entries = new JSONArray();
        // Map keys are not stored; getCache recomputes them from each entry's downloadUrl.
        for (InAppDlEntry entry : cache.values()) {
            entries.put(entry.toJson());
        }
        prefs(context).edit().putString(KEY_ENTRIES, entries.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
