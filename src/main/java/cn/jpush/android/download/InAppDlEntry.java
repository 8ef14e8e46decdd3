/*
 * Holds the state of one app download (source URL, display details, byte counts, status and range
 * flags) and turns it into a file path, a JSON string and back. generateFileName and getSavePath
 * derive the target file from the URL. toJson and fromJson store and restore the entry, and
 * EntryBuilder fills a fresh entry field by field. Equality and hashing use only downloadUrl, so
 * two entries for the same URL count as the same key in sets and maps.
 */
package cn.jpush.android.download;

import android.text.TextUtils;

import cn.jpush.android.log.Logger;
import cn.jpush.android.stats.StatReporter;
import cn.jpush.android.util.Md5Util;
import cn.jpush.android.local.JPushConstants;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class InAppDlEntry implements Serializable {

    public static final long serialVersionUID = 1;
    public String messageId;
    public String appIcon;
    public String appName;
    public String appPkgName;
    public String downloadUrl;
    /**
     * Byte counts: currentLength grows as chunks are written, and totalLength is the expected file
     * size, which stays 0 until it is known.
     */
    public int currentLength = 0;
    public int totalLength = 0;
    // 2 等待, 3 下载中, 4 暂停, 6 取消, 7 完成, 8 失败
    public int status = 0;
    public int percent = 0;
    public boolean canSwipeCancel = true;
    /**
     * isSupportRange is what the server reported; a download resumes by byte range only when both
     * this flag and isUseRange are true.
     */
    public boolean isSupportRange = false;
    public boolean isUseRange = false;
    public int downloadType = 0;
    /**
     * Creation time in milliseconds; fromJson overwrites it with the stored value, or with 0 when
     * the key is absent.
     */
    public long addTime = System.currentTimeMillis();

    public String generateFileName() {
        try {
            if (!TextUtils.isEmpty(downloadUrl)) {
                String fileName = Md5Util.md5(downloadUrl);
                if (TextUtils.isEmpty(fileName)) {
                    fileName = UUID.randomUUID().toString();
                }
                // With no dot anywhere in the URL, lastIndexOf gives -1, substring throws, and the
                // catch returns an empty string.
                String fileType = downloadUrl.substring(downloadUrl.lastIndexOf(".")); // .apk
                if (fileType.indexOf('/') >= 0 || fileType.indexOf('\\') >= 0
                        || fileType.indexOf(File.separatorChar) >= 0) {
                    fileType = "";
                }
                return fileName + fileType;
            }
        } catch (Throwable e) {
            return "";
        }

        return UUID.randomUUID().toString();
    }

    /**
     * Builds the full path inside the download directory, creating that directory if it is
     * missing. An empty directory or file name reports a stat event and returns an empty string,
     * which every caller has to handle.
     */
    public String getSavePath() {
        String savePath = DownloadCache.getDownloadDir();
        try {
            if (!TextUtils.isEmpty(savePath)) {
                File saveDir = new File(savePath);
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
            }
        } catch (Throwable e) {
            savePath = "";
        }

        String fileName = generateFileName();
        if (!TextUtils.isEmpty(savePath) && !TextUtils.isEmpty(fileName)) {
            return savePath + File.separator + fileName;
        } else {
            StatReporter.report(JPushConstants.mApplicationContext, messageId,
                    1291, 0);
        }
        return "";
    }

    /**
     * Clears only the progress counters; totalLength and status are kept.
     */
    public void resetProgress() {
        currentLength = 0;
        percent = 0;
    }

    public String toJson() {
        
        try {
            JSONObject object = new JSONObject();
            object.put("messageId", messageId);
            object.put("downloadUrl", downloadUrl);
            object.put("appName", appName);
            object.put("appIcon", appIcon);
            object.put("appPkgName", appPkgName);
            object.put("currentLength", currentLength);
            object.put("totalLength", totalLength);
            object.put("status", status);
            object.put("percent", percent);
            object.put("canSwipeCancel", canSwipeCancel);
            object.put("isSupportRange", isSupportRange);
            object.put("isUseRange", isUseRange);
            object.put("addTime", addTime);
            object.put("downloadType", downloadType);
            
            return object.toString();
        } catch (Throwable error) {
            // ignore error
        }
        return "";
    }

    /**
     * Missing keys take the optX defaults (empty string, 0, false), so canSwipeCancel comes back
     * false rather than its field default of true. Text that is not valid JSON is logged and
     * yields null.
     */
    public static InAppDlEntry fromJson(String jsonValue) {
        try {
            JSONObject object = new JSONObject(jsonValue);
            InAppDlEntry dlEntry = new InAppDlEntry();
            dlEntry.messageId = object.optString("messageId");
            dlEntry.downloadUrl = object.optString("downloadUrl");
            dlEntry.appIcon = object.optString("appIcon");
            dlEntry.appName = object.optString("appName");
            dlEntry.appPkgName = object.optString("appPkgName");
            dlEntry.currentLength = object.optInt("currentLength");
            dlEntry.totalLength = object.optInt("totalLength");
            dlEntry.status = object.optInt("status");
            dlEntry.percent = object.optInt("percent");
            dlEntry.canSwipeCancel = object.optBoolean("canSwipeCancel");
            dlEntry.isSupportRange = object.optBoolean("isSupportRange");
            dlEntry.isUseRange = object.optBoolean("isUseRange");
            dlEntry.addTime = object.optLong("addTime");
            dlEntry.downloadType = object.optInt("downloadType", 0);

            return dlEntry;
        } catch (Throwable e) {
            Logger.e("InAppDlEntry", "parse download json error, " + e.getMessage());
        }
        return null;
    }

    public static EntryBuilder newBuilder() {
        return new EntryBuilder();
    }

    /**
     * Each builder owns exactly one entry, and build returns that same instance, so setters called
     * after build still change the built entry.
     */
    public static class EntryBuilder {
        public final InAppDlEntry entry;

        public EntryBuilder() {
            entry = new InAppDlEntry();
        }

        public EntryBuilder setMessageId(String messageId) {
            entry.messageId = messageId;
            return this;
        }

        public EntryBuilder setDownloadUrl(String downloadUrl) {
            entry.downloadUrl = downloadUrl;
            return this;
        }

        public EntryBuilder setUseRange(boolean useRange) {
            entry.isUseRange = useRange;
            return this;
        }

        public EntryBuilder setStatus(int status) {
            entry.status = status;
            return this;
        }

        public EntryBuilder setAppIcon(String appIcon) {
            entry.appIcon = appIcon;
            return this;
        }

        public EntryBuilder setAppName(String appName) {
            entry.appName = appName;
            return this;
        }

        public EntryBuilder setAppPkgName(String appPkgName) {
            entry.appPkgName = appPkgName;
            return this;
        }

        public EntryBuilder setCanSwipeCancel(boolean canSwipeCancel) {
            entry.canSwipeCancel = canSwipeCancel;
            return this;
        }

        public EntryBuilder setDownloadType(int downloadType) {
            entry.downloadType = downloadType;
            return this;
        }

        public InAppDlEntry build() {
            return entry;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InAppDlEntry && downloadUrl.equals(((InAppDlEntry) o).downloadUrl);
    }

    @Override
    public int hashCode() {
        return downloadUrl.hashCode();
    }

    @Override
    public String toString() {
        // When status is 7 the total is shown as done. For example, an entry found already
        // downloaded has percent 100 but currentLength may still be 0, and it prints "2048 /
        // 2048".
        int tempLength = currentLength;
        if (status == 7) {
            tempLength = totalLength;
        }
        return tempLength + " / " + totalLength;
    }

}
