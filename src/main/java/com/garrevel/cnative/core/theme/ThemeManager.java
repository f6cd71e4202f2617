/*
 * Stores the appearance choice ("system", "light" or "dark") in SecurePrefs under
 * "appearance_mode" and resolves it against the device's night-mode setting. The resulting dark
 * flag is passed to H5Ui. applySystemBars calls applyTokens first, then colors the status and
 * navigation bars and sets their icon contrast.
 */
package com.garrevel.cnative.core.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.ui.H5Ui;

/**
 * Owns light/dark/system policy. It applies the matching native color tokens and styles the
 * Android system bars to fit them.
 */
public final class ThemeManager {
    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private ThemeManager() {
    }

    /**
     * Any stored value other than "light" or "dark" reads back as "system".
     */
    public static String mode() {
        String value = SecurePrefs.getString("appearance_mode", SYSTEM);
        return LIGHT.equals(value) || DARK.equals(value) ? value : SYSTEM;
    }

    public static void setMode(String mode) {
        // Unknown modes are saved as "system", so setMode and mode() only ever deal in the three
        // known values.
        SecurePrefs.putString("appearance_mode", LIGHT.equals(mode) || DARK.equals(mode) ? mode : SYSTEM);
    }

    public static boolean followsSystem() {
        return SYSTEM.equals(mode());
    }

    public static boolean isDark(Context context) {
        String mode = mode();
        if (DARK.equals(mode)) return true;
        if (LIGHT.equals(mode)) return false;
        // In system mode the answer comes from the night bits of the current configuration;
        // UI_MODE_NIGHT_UNDEFINED counts as light.
        int nightMask = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return nightMask == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyTokens(Context context) {
        H5Ui.applyTheme(isDark(context));
    }

    public static void applySystemBars(Activity activity, boolean immersive) {
        // Tokens are applied before H5Ui.isDark(), BG and NAV are read below.
        applyTokens(activity);
        Window window = activity.getWindow();
        boolean dark = H5Ui.isDark();
        // Transparent bars are used only on API 30+, where setDecorFitsSystemWindows(false) lets
        // content draw behind them; below 30 the bars stay opaque and theme-colored even when
        // immersive is requested.
        boolean transparent = immersive && Build.VERSION.SDK_INT >= 30;
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(!transparent);
        window.setStatusBarColor(transparent ? Color.TRANSPARENT : H5Ui.BG);
        window.setNavigationBarColor(transparent ? Color.TRANSPARENT : H5Ui.NAV);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Light themes get dark status and navigation bar icons.
        if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
