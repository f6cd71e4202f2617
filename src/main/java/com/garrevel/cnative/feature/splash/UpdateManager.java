/*
 * Downloads a release APK on Threading.IO, verifies it against the bootstrap configuration and
 * hands it to the system installer through the APK content provider. download streams to a .part
 * file in the cache's app_updates folder and checks size, hash, package name and version code. It
 * then renames the file into place and records its path in SecurePrefs. If the app may not yet
 * request installs, the settings screen opens instead, and the recorded path lets
 * resumePendingInstall try again. Each outcome reaches the caller through Callback on the main
 * thread.
 */
package com.garrevel.cnative.feature.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.util.Threading;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class UpdateManager {
    /**
     * Holds the absolute path of a verified APK awaiting installation; an empty string means none.
     */
    private static final String PREF_PENDING_APK = "pending_apk_path";

    public interface Callback {
        void onProgress(int percent);

        void onInstallerStarted();

        void onPermissionRequired();

        void onError(String message);
    }

    private final Activity activity;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void download(BootstrapConfig config, Callback callback) {
        Threading.IO.execute(() -> {
            try {
                if (config.apkUrl == null || config.apkUrl.trim().isEmpty()) throw new IllegalStateException("后台未返回 APK 下载地址");
                File dir = new File(activity.getCacheDir(), "app_updates");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建更新缓存目录");
                // File names carry the release version code: 42 gives appupdate-42.apk.part while
                // downloading and appupdate-42.apk once verified.
                File apk = new File(dir, "appupdate-" + config.releaseVersionCode + ".apk.part");
                File target = new File(dir, "appupdate-" + config.releaseVersionCode + ".apk");
                HttpURLConnection connection = (HttpURLConnection) new URL(config.apkUrl).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                int code = connection.getResponseCode();
                // Non-2xx responses disconnect here because the try block below, whose finally
                // also disconnects, has not been entered.
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                    throw new IllegalStateException("APK 下载失败，HTTP " + code);
                }
                long total = connection.getContentLengthLong();
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    int read;
                    int last = -1;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        done += read;
                        // Progress is posted only when the whole percentage changes; for example,
                        // 65536 of 200000 bytes gives 32. When the length is unknown, total is not
                        // positive and a single 0 is reported.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != last) {
                            last = percent;
                            Threading.main(() -> callback.onProgress(percent));
                        }
                    }
                    output.getFD().sync();
                } finally {
                    connection.disconnect();
                }

                // A zero size, an empty hash, an empty package name or a zero release version code
                // each skips its check.
                if (config.apkSize > 0 && apk.length() != config.apkSize) throw new IllegalStateException("APK 文件大小校验失败");
                String digest = sha256(apk);
                if (!config.apkSha256.isEmpty() && !config.apkSha256.equalsIgnoreCase(digest)) {
                    throw new IllegalStateException("APK SHA256 校验失败");
                }

                // Parsing the archive confirms it is a readable APK and yields the package name
                // and version code compared below. From Android P the full long version code is
                // used.
                PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                if (info == null) throw new IllegalStateException("APK 文件无法解析");
                String packageName = info.packageName;
                long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode()
                        : info.versionCode;
                if (!config.packageName.isEmpty() && !config.packageName.equals(packageName)) {
                    throw new IllegalStateException("APK 包名校验失败");
                }
                if (config.releaseVersionCode > 0 && versionCode != config.releaseVersionCode) {
                    throw new IllegalStateException("APK versionCode 校验失败");
                }
                // The verified file replaces any earlier download of the same version before its
                // path is saved.
                if (target.exists() && !target.delete()) throw new IllegalStateException("无法替换旧更新文件");
                if (!apk.renameTo(target)) throw new IllegalStateException("无法完成 APK 原子保存");
                SecurePrefs.putString(PREF_PENDING_APK, target.getAbsolutePath());
                // The installer or the settings screen is started from the main thread, and the
                // callback tells the caller which one happened.
                Threading.main(() -> {
                    if (startInstallerIfPermitted(target)) callback.onInstallerStarted();
                    else callback.onPermissionRequired();
                });
            } catch (Exception ex) {
                // Exception messages become the user-facing error, with a generic fallback when a
                // message is null.
                Threading.main(() -> callback.onError(ex.getMessage() == null ? "更新下载失败" : ex.getMessage()));
            }
        });
    }

    /**
     * Returns true only when the installer is launched. A saved path whose file is gone is
     * cleared, so later resumes stop trying.
     */
    public boolean resumePendingInstall() {
        String path = SecurePrefs.getString(PREF_PENDING_APK, "");
        if (path.trim().isEmpty()) return false;
        File file = new File(path);
        if (!file.isFile()) {
            SecurePrefs.putString(PREF_PENDING_APK, "");
            return false;
        }
        return startInstallerIfPermitted(file);
    }

    /**
     * Without install permission, this opens this app's unknown-sources settings page and keeps
     * the pending path. With permission, it opens the installer on a content URI whose last
     * segment is the file name ApkFileProvider resolves, grants read access to that URI, then
     * clears the pending path.
     */
    private boolean startInstallerIfPermitted(File file) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(permission);
            return false;
        }
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".apkprovider/apk/" + file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        SecurePrefs.putString(PREF_PENDING_APK, "");
        return true;
    }

    /**
     * Lowercase hex SHA-256, compared case-insensitively with the configured hash.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        for (byte item : digest.digest()) builder.append(String.format("%02x", item));
        return builder.toString();
    }
}
