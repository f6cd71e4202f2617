/*
 * Startup screen that shows a cached splash image, fetches the bootstrap configuration on
 * Threading.IO, then shows a service notice, offers an update, or opens MainActivity. bootstrap
 * may refresh the cached image before handing the configuration to handleConfig on the main
 * thread. Update progress arrives through UpdateManager callbacks. When install permission is
 * needed, a flag makes onResume retry the pending install after the user returns from settings.
 * Every route to MainActivity goes through proceedAfter, which keeps a minimum display time
 * counted from onCreate.
 */
package com.garrevel.cnative.feature.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrevel.cnative.R;
import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.util.Threading;
import com.garrevel.cnative.feature.main.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class SplashActivity extends Activity {
    private ImageView image;
    private TextView status;
    private BootstrapConfig config;
    /**
     * Wall-clock time at onCreate; proceedAfter subtracts it to decide how much longer the splash
     * must stay.
     */
    private long started;
    private UpdateManager updateManager;
    /**
     * Set only by onPermissionRequired, and cleared once a resumed install actually opens the
     * installer.
     */
    private boolean waitingInstallPermission = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        started = System.currentTimeMillis();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Lets the layout draw behind the transparent status bar and the navigation bar, so the
        // splash image fills the screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        build();
        // Must run after build, which creates the image view this writes to.
        loadCached();
        updateManager = new UpdateManager(this);
        Threading.IO.execute(this::bootstrap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumePendingInstall opens the settings screen again and returns false if permission is
        // still missing, so the flag stays set for the next resume.
        if (waitingInstallPermission && updateManager != null && updateManager.resumePendingInstall()) {
            waitingInstallPermission = false;
            status.setText(I18n.english() ? "Installer opened" : "已打开系统安装页面");
        }
    }

    private void build() {
        FrameLayout root = new FrameLayout(this);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.splash_fallback);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0x22000000);
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        ProgressBar progress = new ProgressBar(this);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(56, 56, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pp.bottomMargin = 110;
        root.addView(progress, pp);

        status = new TextView(this);
        status.setText(I18n.t("loading_service"));
        status.setTextColor(0xFFDCEEFF);
        status.setTextSize(13f);
        status.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                60,
                Gravity.BOTTOM
        );
        sp.bottomMargin = 40;
        root.addView(status, sp);
        setContentView(root);
    }

    private File splashFile() {
        return new File(getFilesDir(), "splash_current.img");
    }

    /**
     * Shows the image saved by an earlier cacheSplash; an unreadable file leaves the bundled
     * fallback in place.
     */
    private void loadCached() {
        File file = splashFile();
        if (file.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) image.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on the IO thread. A failure from the bootstrap call shows the offline message and
     * continues after a 900 ms minimum.
     */
    private void bootstrap() {
        try {
            BootstrapConfig current = new AppApi(this).bootstrap();
            this.config = current;
            // The image download finishes before handleConfig is posted, so a slow image delays
            // the next step.
            if (!current.splashUrl.isEmpty()) cacheSplash(current);
            Threading.main(() -> handleConfig(current));
        } catch (Exception ex) {
            Threading.main(() -> {
                status.setText(I18n.t("offline_cache"));
                proceedAfter(900);
            });
        }
    }

    /**
     * Downloads into a .part file, and the cached file is touched only after the size, hash and
     * decode checks pass. A size of zero or an empty hash skips that check. Failures are silent
     * and delete the temporary file.
     */
    private void cacheSplash(BootstrapConfig current) {
        File file = splashFile();
        File tmp = new File(getFilesDir(), "splash_current.img.part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(current.splashUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return;
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                output.getFD().sync();
            }
            if (current.splashSize > 0 && tmp.length() != current.splashSize) {
                tmp.delete();
                return;
            }
            if (!current.splashSha256.isEmpty() && !current.splashSha256.equalsIgnoreCase(sha256(tmp))) {
                tmp.delete();
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
            if (bitmap == null) {
                tmp.delete();
                return;
            }
            // The old image is removed before the rename; if the rename then fails, no cached
            // image remains until a later download succeeds.
            if (file.exists() && !file.delete()) {
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return;
            }
            // The bitmap was decoded on the IO thread; only the view update is posted to the main
            // thread.
            Threading.main(() -> image.setImageBitmap(bitmap));
        } catch (Exception ignored) {
            tmp.delete();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void handleConfig(BootstrapConfig current) {
        // Maintenance mode decides the message when both flags apply. The dialog cannot be
        // cancelled, so its OK button, which finishes the activity, is the only way out.
        if (!current.appEnabled || current.maintenanceMode) {
            new AlertDialog.Builder(this)
                    .setTitle(I18n.t("service_notice"))
                    .setMessage(current.maintenanceMode ? current.maintenanceMessage : I18n.t("app_disabled"))
                    .setPositiveButton(I18n.english() ? "OK" : "确定", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        if (current.hasUpdate) {
            showUpdate(current);
        } else {
            proceedAfter(current.splashMinDurationMs);
        }
    }

    /**
     * The dialog can be cancelled only for optional updates; a required update offers just the
     * Update button.
     */
    private void showUpdate(BootstrapConfig current) {
        // Uses the release notes when present, otherwise the update_available text followed by the
        // version name.
        String notes = current.releaseNotes.isEmpty()
                ? I18n.t("update_available") + " " + current.releaseVersionName
                : current.releaseNotes;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(I18n.t(current.updateRequired ? "update_required" : "update_available"))
                .setMessage(notes)
                .setPositiveButton(I18n.t("update_now"), null);
        if (!current.updateRequired) {
            builder.setNegativeButton(I18n.t("later"), (d, w) -> proceedAfter(current.splashMinDurationMs));
        }
        AlertDialog dialog = builder.setCancelable(!current.updateRequired).create();
        // Only cancellation by back or an outside touch proceeds. The explicit dismiss in the
        // Update handler does not fire this listener, so the splash stays up during the download.
        dialog.setOnCancelListener(d -> proceedAfter(current.splashMinDurationMs));
        // The click handler is attached once the dialog is shown, because only then does getButton
        // return the positive button.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            status.setText(I18n.t("download_update") + " 0%");
            dialog.dismiss();
            // UpdateManager posts these callbacks through Threading.main, so they may touch views
            // directly.
            updateManager.download(current, new UpdateManager.Callback() {
                @Override public void onProgress(int percent) {
                    status.setText(I18n.t("download_update") + " " + percent + "%");
                }

                @Override public void onInstallerStarted() {
                    status.setText(I18n.english() ? "Installer opened" : "已打开系统安装页面");
                }

                @Override public void onPermissionRequired() {
                    waitingInstallPermission = true;
                    status.setText(I18n.english() ? "Allow app installation and return" : "请允许安装未知应用后返回");
                }

                @Override public void onError(String message) {
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle(I18n.t("update_failed"))
                            .setMessage(message)
                            .setPositiveButton(I18n.t("retry"), (retryDialog, which) -> showUpdate(current))
                            .setNegativeButton(I18n.t(current.updateRequired ? "exit" : "later"), (retryDialog, which) -> {
                                if (current.updateRequired) finish();
                                else proceedAfter(0);
                            })
                            .setCancelable(false)
                            .show();
                }
            });
        }));
        dialog.show();
    }

    /**
     * The delay is the minimum minus the time already shown, floored at zero. For example, a 1500
     * ms minimum after 400 ms gives 1100 ms, and after 2000 ms gives 0.
     */
    private void proceedAfter(long minimumMs) {
        long elapsed = System.currentTimeMillis() - started;
        long delay = Math.max(0, minimumMs - elapsed);
        Threading.MAIN.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, delay);
    }

    /**
     * Returns the SHA-256 of the file as 64 lowercase hex digits, which cacheSplash compares
     * case-insensitively.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        for (byte item : digest.digest()) builder.append(String.format("%02x", item));
        return builder.toString();
    }
}
