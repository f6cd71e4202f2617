/*
 * A single vertical dashboard view stacks three parts: a header with a logo, a brand title, a
 * BLE/cloud status line and a connection button; a FrameLayout that holds five scrollable pages;
 * and a bottom bar of five tabs. Callers push state through applyShell, update and
 * onLocaleChanged, which store the inputs, rebuild the page trees when needed and refresh the
 * header. A main-thread Handler then runs a debounced updateAllTexts that writes values into
 * TextViews registered by key in each Page. Every user action leaves through the Listener, and the
 * shared index active picks the one page and tab shown.
 */
package com.garrevel.cnative.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrevel.cnative.BuildConfig;
import com.garrevel.cnative.R;
import com.garrevel.cnative.core.ble.BleState;
import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.model.DeviceSnapshot;
import com.garrevel.cnative.core.model.ProductProfile;
import com.garrevel.cnative.core.model.StageReportState;
import com.garrevel.cnative.core.model.UserAccount;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.theme.ThemeManager;
import com.garrevel.cnative.core.util.Formatters;
import com.garrevel.cnative.core.util.RemoteImageLoader;
import com.garrevel.cnative.core.util.RuntimeEstimator;
import com.garrevel.cnative.core.util.StatusMaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Native dashboard with live, safety, battery life, device info and account pages. */
public final class MicroStationDashboard extends LinearLayout {
    /**
     * Callbacks for user actions. Every click handler in this view checks for a null listener
     * first, so taps made before setListener is called are dropped.
     */
    public interface Listener {
        void onEditProfile();

        void onLoginAction();

        void onLogoutAction();

        void onChangePassword();

        void onAccountSessions();

        void onLanguageAction();

        void onAppearanceAction();

        void onTemperatureUnitAction();

        void onCheckUpdate();

        void onBluetoothAction();

        void onGenerateStageReport();

        void onOpenStageReport();

        void onShareStageReport();

        void onDeleteAccount();

        void onRefreshAccount();

        /**
         * Receives a URL from the shell config, a "tel:" URI built from the support phone, or the
         * literal key "privacy24".
         */
        void onOpenUrl(String url);
    }

    /**
     * The order here sets the tab index, the page order and the positions in tabs. Each key is
     * also an I18n key for the default tab title, and key + "_page" is the fallback page title.
     */
    private static final String[] KEYS = {"monitor", "safe", "life", "info", "me"};

    /**
     * Main-looper handler used for the debounced text refresh and for the posted insets request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RuntimeEstimator estimator = new RuntimeEstimator();
    private final LinearLayout header;
    private final ImageView logo;
    private final TextView brand;
    private final TextView statusLine;
    private final Button connection;
    private final FrameLayout pageHost;
    private final LinearLayout nav;
    /**
     * Sized 5 to match KEYS; the tab loop and the applyMenu loop index both arrays in parallel.
     */
    private final TextView[] tabs = new TextView[5];
    /**
     * Keyed by the KEYS strings. rebuildPages clears it and fills it again, so any Page reference
     * held elsewhere goes stale after a rebuild.
     */
    private final Map<String, Page> pages = new LinkedHashMap<>();

    private Listener listener;
    /**
     * Index into KEYS and tabs of the visible page. applyMenu and select keep it pointing at a
     * visible tab.
     */
    private int active = 0;
    /**
     * True while a delayed refresh is posted. scheduleUpdate(false) checks it so bursts of updates
     * collapse into one refresh.
     */
    private boolean updateScheduled = false;
    /**
     * Drives only the stage-report message. The account page uses account.loggedIn() instead.
     */
    private boolean loggedIn = false;

    /**
     * Every model starts as a default instance so the build methods can run from the constructor
     * before the first update call.
     */
    private DeviceSnapshot snapshot = new DeviceSnapshot();
    private ProductProfile profile = new ProductProfile();
    private BootstrapConfig shell = new BootstrapConfig();
    private UserAccount account = new UserAccount();
    private StageReportState report = new StageReportState();
    private BleState bleState = BleState.DISCONNECTED;
    private String cloudState = I18n.t("cloud_offline");
    /**
     * Holds the JSON of the last profile and account seen. update compares each new JSON with
     * these to decide whether the pages must be rebuilt.
     */
    private String lastProfileSignature = "";
    private String lastAccountSignature = "";
    /**
     * updateBrand reloads the logo only when shell.appLogoUrl differs from this value.
     */
    private String lastLogoUrl = "";
    /**
     * System window insets in pixels. applyInsets adds them to the header top padding and the nav
     * bottom padding.
     */
    private int statusTopInset = 0;
    private int navBottomInset = 0;

    /**
     * Clears the pending flag before refreshing, so a scheduleUpdate(false) made after this point
     * posts a new refresh instead of being ignored.
     */
    private final Runnable updateRunnable = () -> {
        updateScheduled = false;
        updateAllTexts();
    };

    /**
     * Builds the views in order: header, page host, nav. Then it wires insets, builds pages and
     * applies the default shell. rebuildPages needs tabs and pageHost to exist, because it calls
     * styleTabs and adds to pageHost. applyShell rebuilds once more and schedules an immediate
     * refresh, so the first frame shows real values rather than the "—" placeholders.
     */
    public MicroStationDashboard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(background());

        header = H5Ui.row(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(H5Ui.dp(context, 16), H5Ui.dp(context, 10), H5Ui.dp(context, 16), H5Ui.dp(context, 10));
        logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setVisibility(VISIBLE);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                H5Ui.dp(context, 42), H5Ui.dp(context, 34));
        logoParams.setMargins(0, 0, H5Ui.dp(context, 9), 0);
        header.addView(logo, logoParams);
        LinearLayout titleGroup = H5Ui.column(context);
        // Title text size drops from 20.5sp to 18.5sp on layouts H5Ui reports as compact.
        brand = H5Ui.text(context, I18n.t("app_default_name"), H5Ui.compact(context) ? 18.5f : 20.5f, H5Ui.TEXT);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brand.setSingleLine(true);
        statusLine = H5Ui.text(context, I18n.t("ble_disconnected") + " · " + I18n.t("cloud_offline"), 11.5f, H5Ui.SUB);
        statusLine.setPadding(0, H5Ui.dp(context, 4), 0, 0);
        titleGroup.addView(brand);
        titleGroup.addView(statusLine);
        // Width 0 with weight 1 lets the title group take all spare width, which pushes the
        // connection button to the right edge.
        header.addView(titleGroup, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        connection = new Button(context);
        connection.setAllCaps(false);
        connection.setTextSize(11.5f);
        // Both minimum widths are zeroed so the pill-shaped button wraps its label instead of
        // keeping the platform's default minimum width.
        connection.setMinWidth(0);
        connection.setMinimumWidth(0);
        connection.setPadding(H5Ui.dp(context, 12), 0, H5Ui.dp(context, 12), 0);
        connection.setOnClickListener(view -> {
            if (listener != null) listener.onBluetoothAction();
        });
        header.addView(connection, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, H5Ui.dp(context, 38)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pageHost = new FrameLayout(context);
        // Height 0 with weight 1 makes the page host fill the space between the header and the nav
        // bar.
        addView(pageHost, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        nav = H5Ui.row(context);
        nav.setBackgroundColor(H5Ui.NAV);
        for (int index = 0; index < KEYS.length; index++) {
            // The index is copied into a final local so each tab's click lambda captures its own
            // position.
            final int target = index;
            TextView tab = H5Ui.navItem(context, defaultTitle(index));
            tab.setOnClickListener(view -> select(target));
            tabs[index] = tab;
            nav.addView(tab, new LinearLayout.LayoutParams(0, H5Ui.dp(context, 56), 1));
        }
        addView(nav, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The listener is registered first. applyInsets then applies zero insets until the system
        // reports real ones.
        installInsetsHandling();
        applyInsets();
        rebuildPages();
        applyShell(shell, false);
        updateHeader();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clamps active into 0..KEYS.length-1 before indexing. For example, 7 becomes 4 ("me").
     */
    public String activeKey() {
        return KEYS[Math.max(0, Math.min(active, KEYS.length - 1))];
    }

    /**
     * An unknown key is ignored, and select also ignores the key when its tab is hidden.
     */
    public void selectKey(String key) {
        for (int index = 0; index < KEYS.length; index++) {
            if (KEYS[index].equals(key)) {
                select(index);
                return;
            }
        }
    }

    /**
     * The listener stores the top and bottom system-window insets and calls applyInsets only when
     * either value changed. It returns the insets without consuming them.
     */
    private void installInsetsHandling() {
        setOnApplyWindowInsetsListener((view, insets) -> {
            int top = Math.max(0, insets.getSystemWindowInsetTop());
            int bottom = Math.max(0, insets.getSystemWindowInsetBottom());
            if (top != statusTopInset || bottom != navBottomInset) {
                statusTopInset = top;
                navBottomInset = bottom;
                applyInsets();
            }
            return insets;
        });
        // Posted rather than called directly, so the insets request runs on a later main-loop pass
        // after the constructor has finished.
        handler.post(this::requestApplyInsets);
    }

    /**
     * Replaces the constructor's 10dp header padding with 8dp plus the status-bar inset. For
     * example, a 72px inset on a 3x screen gives 72 + 24 = 96px of top padding. The nav bottom
     * padding gets the navigation-bar inset added in the same way.
     */
    private void applyInsets() {
        header.setPadding(H5Ui.dp(getContext(), 16), statusTopInset + H5Ui.dp(getContext(), 8), H5Ui.dp(getContext(), 16), H5Ui.dp(getContext(), 8));
        nav.setPadding(H5Ui.dp(getContext(), 6), H5Ui.dp(getContext(), 4), H5Ui.dp(getContext(), 6), navBottomInset + H5Ui.dp(getContext(), 4));
    }

    /**
     * Stores a copy of config, or a default config for null. applyMenu runs before rebuildPages so
     * that tab visibility, titles and the active index are settled before pages are built with
     * their visibility. The refresh is immediate because a rebuild resets every value to its
     * placeholder.
     */
    public void applyShell(BootstrapConfig config, boolean isLoggedIn) {
        shell = config == null ? new BootstrapConfig() : config.copy();
        loggedIn = isLoggedIn;
        applyMenu();
        updateBrand();
        rebuildPages();
        scheduleUpdate(true);
    }

    /**
     * Null arguments become defaults or DISCONNECTED, except nextShell: a null shell keeps the
     * current one. This method never calls applyMenu, so menu changes arriving here do not change
     * the tabs until applyShell or onLocaleChanged runs.
     */
    public void update(
            DeviceSnapshot nextSnapshot,
            ProductProfile nextProfile,
            BootstrapConfig nextShell,
            BleState nextBleState,
            String cloud,
            UserAccount currentAccount,
            StageReportState currentReport,
            boolean isLoggedIn
    ) {
        snapshot = nextSnapshot == null ? new DeviceSnapshot() : nextSnapshot.copy();
        profile = nextProfile == null ? new ProductProfile() : nextProfile;
        if (nextShell != null) shell = nextShell.copy();
        bleState = nextBleState == null ? BleState.DISCONNECTED : nextBleState;
        cloudState = cloud == null ? I18n.t("cloud_offline") : cloud;
        account = currentAccount == null ? new UserAccount() : currentAccount;
        report = currentReport == null ? new StageReportState() : currentReport.copy();
        loggedIn = isLoggedIn;

        // Pages are rebuilt only when the profile or account JSON changes, because those models
        // decide which cards, custom metrics, device rows and account actions exist. Other changes
        // only need new text.
        String nextProfileSignature = profile.toJson();
        String nextAccountSignature = account.toJson().toString();
        if (!nextProfileSignature.equals(lastProfileSignature) || !nextAccountSignature.equals(lastAccountSignature)) {
            lastProfileSignature = nextProfileSignature;
            lastAccountSignature = nextAccountSignature;
            rebuildPages();
        }
        // The header updates at once, while page texts go through the 250 ms debounce.
        updateHeader();
        scheduleUpdate(false);
    }

    /**
     * Labels are baked into the views when they are built, so a locale change needs a full rebuild
     * rather than only a text refresh.
     */
    public void onLocaleChanged() {
        applyMenu();
        rebuildPages();
        updateHeader();
        scheduleUpdate(true);
    }

    /**
     * A non-immediate request returns while a refresh is pending. For example, updates at 0, 100
     * and 200 ms produce one refresh at about 250 ms. An immediate request cancels any pending
     * post and reposts with zero delay.
     */
    private void scheduleUpdate(boolean immediate) {
        if (updateScheduled && !immediate) return;
        updateScheduled = true;
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, immediate ? 0L : 250L);
    }

    /**
     * A tab is shown only when shell.menus has an item with its key, except "me", which is always
     * shown. If two items share a key, the HashMap keeps the later one. The item title replaces
     * the localized default.
     */
    private void applyMenu() {
        Map<String, BootstrapConfig.MenuItem> menus = new HashMap<>();
        for (BootstrapConfig.MenuItem item : shell.menus) menus.put(item.key, item);
        for (int index = 0; index < KEYS.length; index++) {
            BootstrapConfig.MenuItem item = menus.get(KEYS[index]);
            boolean visible = item != null || "me".equals(KEYS[index]);
            tabs[index].setVisibility(visible ? VISIBLE : GONE);
            tabs[index].setText(item == null ? defaultTitle(index) : item.title);
        }
        // When the active tab became hidden, the first visible tab is chosen. Since "me" is always
        // visible the loop finds one, and the reset to 0 is only a bound guard.
        if (tabs[active].getVisibility() != VISIBLE) {
            active = 0;
            while (active < tabs.length && tabs[active].getVisibility() != VISIBLE) active++;
            if (active >= tabs.length) active = 0;
        }
        styleTabs();
    }

    private String defaultTitle(int index) {
        return I18n.t(KEYS[index]);
    }

    /**
     * Uses the first menu item with this key and a non-blank pageTitle; otherwise it looks up key
     * + "_page", such as "life_page".
     */
    private String pageTitle(String key) {
        for (BootstrapConfig.MenuItem item : shell.menus) {
            if (key.equals(item.key) && item.pageTitle != null && !item.pageTitle.trim().isEmpty()) {
                return item.pageTitle;
            }
        }
        return I18n.t(key + "_page");
    }

    /**
     * Switching tabs only toggles the visibility of the existing scroll views, without rebuilding.
     * The immediate refresh brings the newly shown page up to date.
     */
    private void select(int index) {
        if (index < 0 || index >= tabs.length || tabs[index].getVisibility() != VISIBLE) return;
        active = index;
        for (int position = 0; position < tabs.length; position++) {
            Page page = pages.get(KEYS[position]);
            if (page != null) page.scroll.setVisibility(position == active ? VISIBLE : GONE);
        }
        styleTabs();
        scheduleUpdate(true);
    }

    /**
     * Restyles every tab on each call and re-reads H5Ui.NAV and H5Ui.isDark(), so theme changes
     * show after the next applyMenu, select or rebuild. The selected tab gets a cyan fill at alpha
     * 38 and a stroke at alpha 80 in dark mode, or 24 and 60 in light mode.
     */
    private void styleTabs() {
        nav.setBackgroundColor(H5Ui.NAV);
        for (int index = 0; index < tabs.length; index++) {
            boolean selected = index == active;
            tabs[index].setTextColor(selected ? H5Ui.CYAN : H5Ui.MUTED);
            tabs[index].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            int fillAlpha = H5Ui.isDark() ? 38 : 24;
            int strokeAlpha = H5Ui.isDark() ? 80 : 60;
            tabs[index].setBackground(selected
                    ? H5Ui.bg(Color.argb(fillAlpha, Color.red(H5Ui.CYAN), Color.green(H5Ui.CYAN), Color.blue(H5Ui.CYAN)),
                    H5Ui.dp(getContext(), 13),
                    Color.argb(strokeAlpha, Color.red(H5Ui.CYAN), Color.green(H5Ui.CYAN), Color.blue(H5Ui.CYAN)))
                    : H5Ui.bg(Color.TRANSPARENT, 0, Color.TRANSPARENT));
        }
    }

    /**
     * The title falls back from appName to brandName to the localized default, each trimmed.
     */
    private void updateBrand() {
        String appName = clean(shell.appName);
        if (appName.isEmpty()) appName = clean(shell.brandName);
        brand.setText(appName.isEmpty() ? I18n.t("app_default_name") : appName);
        // On a URL change the launcher icon is set first so the previous brand logo does not
        // linger while loading. The failure callback restores that icon. An empty URL simply keeps
        // it.
        if (!shell.appLogoUrl.equals(lastLogoUrl)) {
            lastLogoUrl = shell.appLogoUrl;
            logo.setImageResource(R.mipmap.ic_launcher);
            logo.setVisibility(VISIBLE);
            if (!lastLogoUrl.isEmpty()) {
                RemoteImageLoader.load(getContext(), logo, lastLogoUrl, "app_logo", () -> {
                    logo.setImageResource(R.mipmap.ic_launcher);
                    logo.setVisibility(VISIBLE);
                });
            }
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The button label, color and enabled state follow the BLE state. Only DISCONNECTING disables
     * the button. DISCONNECTED, ERROR and any other state fall to the "connect" default. A 999dp
     * corner radius makes the background a pill, with fill alpha 34 and stroke alpha 90 taken from
     * the state color.
     */
    private void updateHeader() {
        updateBrand();
        statusLine.setText(localBle(bleState) + " · " + localCloud(cloudState));
        String text;
        int color;
        boolean clickable = true;
        switch (bleState) {
            case READY:
                text = I18n.t("disconnect_ble");
                color = H5Ui.OK;
                break;
            case SCANNING:
                text = I18n.t("stop_scan");
                color = H5Ui.WARN;
                break;
            case CONNECTING:
            case DISCOVERING:
                text = I18n.t("cancel_connection");
                color = H5Ui.WARN;
                break;
            case DISCONNECTING:
                text = I18n.t("disconnecting_ble");
                color = H5Ui.MUTED;
                clickable = false;
                break;
            default:
                text = I18n.t("connect_ble");
                color = H5Ui.CYAN;
                break;
        }
        connection.setText(text);
        connection.setEnabled(clickable);
        connection.setClickable(clickable);
        connection.setTextColor(color);
        connection.setBackground(H5Ui.bg(
                Color.argb(34, Color.red(color), Color.green(color), Color.blue(color)),
                H5Ui.dp(getContext(), 999),
                Color.argb(90, Color.red(color), Color.green(color), Color.blue(color))
        ));
    }

    /**
     * Short status text for the header line. A null state, or any state not listed, reads as
     * disconnected.
     */
    private String localBle(BleState state) {
        if (state == null) return I18n.t("ble_disconnected");
        switch (state) {
            case READY:
                return I18n.t("ble_connected");
            case SCANNING:
                return I18n.t("ble_scanning_status");
            case CONNECTING:
            case DISCOVERING:
                return I18n.t("ble_connecting");
            case DISCONNECTING:
                return I18n.t("disconnecting_ble");
            case ERROR:
                return I18n.t("ble_failed");
            default:
                return I18n.t("ble_disconnected");
        }
    }

    /**
     * Cloud codes are matched case-insensitively, so "SYNCING" and "syncing" map to the same text.
     * "upload_failed" maps to the "cloud_group_dropped" key. Connected and connecting are also
     * recognized when the raw text contains the matching Chinese phrase. Any unknown value shows
     * as offline.
     */
    private String localCloud(String value) {
        if (value == null) return I18n.t("cloud_offline");
        String text = value.toLowerCase(Locale.ROOT);
        if ("enabled_waiting".equals(text)) return I18n.t("cloud_device_waiting");
        if ("reconnecting".equals(text)) return I18n.t("cloud_reconnecting");
        if ("waiting_upload".equals(text)) return I18n.t("cloud_waiting_upload");
        if ("syncing".equals(text)) return I18n.t("cloud_syncing");
        if ("server_confirmed".equals(text)) return I18n.t("cloud_confirmed");
        if ("upload_failed".equals(text)) return I18n.t("cloud_group_dropped");
        if ("retry_wait".equals(text)) return I18n.t("cloud_retry_wait");
        if ("auth_required".equals(text)) return I18n.t("cloud_auth_required");
        if ("connected".equals(text) || value.contains("已连接")) return I18n.t("cloud_connected");
        if ("connecting".equals(text) || value.contains("连接中")) return I18n.t("cloud_connecting");
        return I18n.t("cloud_offline");
    }

    /**
     * Discards every page view and registration, then rebuilds all five pages from the current
     * profile, account and shell. New pages show placeholders until the next updateAllTexts. Only
     * the page at index active is left visible.
     */
    private void rebuildPages() {
        pageHost.removeAllViews();
        pages.clear();
        pages.put("monitor", buildMonitor());
        pages.put("safe", buildSafety());
        pages.put("life", buildLife());
        pages.put("info", buildInfo());
        pages.put("me", buildMe());
        for (int index = 0; index < KEYS.length; index++) {
            Page page = pages.get(KEYS[index]);
            page.scroll.setVisibility(index == active ? VISIBLE : GONE);
            pageHost.addView(page.scroll,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        styleTabs();
    }

    /**
     * Every page starts with a section head holding the page title and a fixed English note.
     */
    private Page basePage(String key) {
        Page page = new Page(getContext());
        page.root.addView(H5Ui.sectionHead(getContext(), pageTitle(key), englishNote(key)));
        return page;
    }

    /**
     * Any key not listed, including "me", gets "Account".
     */
    private String englishNote(String key) {
        switch (key) {
            case "monitor":
                return "Live";
            case "safe":
                return "Safety";
            case "life":
                return "Battery Life";
            case "info":
                return "Device";
            default:
                return "Account";
        }
    }

    /**
     * Each value TextView is registered in page.text under the key that updateMonitor writes.
     * Cards that may be hidden are registered in page.views.
     */
    private Page buildMonitor() {
        Page page = basePage("monitor");

        LinearLayout batteryCard = H5Ui.card(getContext(), 14);
        LinearLayout hero = H5Ui.row(getContext());
        LinearLayout socBlock = H5Ui.column(getContext());
        socBlock.addView(label(I18n.t("remaining_power")));
        TextView soc = valueBig("—");
        page.text.put("soc", soc);
        socBlock.addView(soc);
        hero.addView(socBlock, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout voltageBlock = H5Ui.column(getContext());
        voltageBlock.setGravity(Gravity.END);
        TextView heroState = H5Ui.chip(getContext(), I18n.t("idle"), H5Ui.MUTED);
        page.text.put("hero_state", heroState);
        voltageBlock.addView(heroState);
        TextView voltageTitle = label(I18n.t("pack_voltage"));
        voltageTitle.setGravity(Gravity.END);
        voltageTitle.setPadding(0, H5Ui.dp(getContext(), 10), 0, 0);
        voltageBlock.addView(voltageTitle);
        TextView pack = valueMedium("—");
        pack.setGravity(Gravity.END);
        page.text.put("pack_voltage", pack);
        voltageBlock.addView(pack);
        hero.addView(voltageBlock);
        batteryCard.addView(hero);
        batteryCard.addView(H5Ui.divider(getContext()),
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        LinearLayout stats = metricGrid();
        // The temperature label is chosen by the unit at build time, so a unit change shows a new
        // label only after a rebuild.
        addMetricRef(stats, page, "temp", I18n.t("F".equals(I18n.temperatureUnit()) ? "battery_temp_f" : "battery_temp"));
        addMetricRef(stats, page, "runtime", I18n.t("runtime"));
        addMetricRef(stats, page, "cycle", I18n.t("cycles"));
        addMetricRef(stats, page, "wh", I18n.t("energy_wh"));
        addMetricRef(stats, page, "ah", I18n.t("capacity_mah"));
        addMetricRef(stats, page, "sys", I18n.t("whole_device_status"));
        batteryCard.addView(stats);
        add(page.root, batteryCard, 0, 4, 0, 4);

        LinearLayout usbCard = cardTitle(I18n.t("usb_data"));
        // Registered so updateMonitor can hide the whole USB card when no USB field is present.
        page.views.put("usb", usbCard);
        LinearLayout usbGrid = metricGrid();
        addMetricRef(usbGrid, page, "usb_port", I18n.t("usb_port"));
        addMetricRef(usbGrid, page, "usb_state", I18n.t("usb_state"));
        addMetricRef(usbGrid, page, "protocol", I18n.t("protocol"));
        addMetricRef(usbGrid, page, "usb_v", I18n.t("usb_voltage"));
        addMetricRef(usbGrid, page, "usb_a", I18n.t("usb_current"));
        addMetricRef(usbGrid, page, "usb_w", I18n.t("usb_power"));
        usbCard.addView(usbGrid);
        add(page.root, usbCard, 0, 10, 0, 0);

        LinearLayout xtCard = cardTitle(I18n.t("dc_data"));
        page.views.put("xt", xtCard);
        LinearLayout xtGrid = metricGrid();
        addMetricRef(xtGrid, page, "xt_state", I18n.t("xt_state"));
        addMetricRef(xtGrid, page, "xt_v", I18n.t("xt_voltage"));
        addMetricRef(xtGrid, page, "xt_a", I18n.t("xt_current"));
        addMetricRef(xtGrid, page, "xt_w", I18n.t("xt_power"));
        xtCard.addView(xtGrid);
        add(page.root, xtCard, 0, 10, 0, 0);

        buildCustomRealtime(page);
        return page;
    }

    /**
     * A profile entry "_field_group_<name>" whose value equals "custom_realtime"
     * (case-insensitive) declares an extra live metric. For example,
     * _field_group_FAN=custom_realtime with _field_name_FAN="Fan" and _field_unit_FAN="rpm" adds
     * "Fan (rpm)" under key custom_FAN. The order follows the profile copy's iteration. No card is
     * added when no field qualifies.
     */
    private void buildCustomRealtime(Page page) {
        List<String> groups = new ArrayList<>();
        for (Map.Entry<String, String> entry : profile.copy().entrySet()) {
            if (entry.getKey().startsWith("_field_group_") && "custom_realtime".equalsIgnoreCase(entry.getValue())) {
                groups.add(entry.getKey().substring("_field_group_".length()));
            }
        }
        if (groups.isEmpty()) return;
        LinearLayout card = cardTitle(I18n.t("other_realtime"));
        LinearLayout grid = metricGrid();
        for (String group : groups) {
            String label = profile.getOr("_field_name_" + group, group);
            String unit = profile.get("_field_unit_" + group);
            String key = "custom_" + group;
            addMetricRef(grid, page, key, unit.isEmpty() ? label : label + " (" + unit + ")");
        }
        card.addView(grid);
        page.views.put("custom", card);
        add(page.root, card, 0, 10, 0, 0);
    }

    /**
     * Holds the alarm-state title and hint, temperature and system rows, and the alarm list, all
     * filled by updateSafety.
     */
    private Page buildSafety() {
        Page page = basePage("safe");
        LinearLayout status = H5Ui.card(getContext(), 14);
        TextView title = valueMedium(I18n.t("safety_normal"));
        page.text.put("safety_title", title);
        status.addView(title);
        TextView hint = bodyText(I18n.t("cell_detail_unavailable"));
        page.text.put("safety_hint", hint);
        status.addView(hint);
        add(page.root, status, 0, 4, 0, 0);

        LinearLayout assessment = cardTitle(I18n.t("local_assessment"));
        rowRef(assessment, page, "safe_temp", I18n.t("F".equals(I18n.temperatureUnit()) ? "battery_temp_f" : "battery_temp"));
        rowRef(assessment, page, "safe_system", I18n.t("system_status"));
        add(page.root, assessment, 0, 10, 0, 0);

        LinearLayout alarm = cardTitle(I18n.t("recent_alarms"));
        TextView alarms = bodyText(I18n.t("no_alarms"));
        page.text.put("alarms", alarms);
        alarm.addView(alarms);
        add(page.root, alarm, 0, 10, 0, 0);
        return page;
    }

    /**
     * The runtime estimate card keeps the est_energy metric, whose label updateLife replaces. The
     * report card keeps the generate button and a view/share row, which updateLife enables and
     * shows according to the report status.
     */
    private Page buildLife() {
        Page page = basePage("life");
        LinearLayout estimate = cardTitle(I18n.t("runtime_prediction"));
        rowRef(estimate, page, "est_state", I18n.t("current_state"));
        TextView time = valueBig(I18n.t("cannot_estimate"));
        time.setPadding(0, H5Ui.dp(getContext(), 12), 0, H5Ui.dp(getContext(), 5));
        page.text.put("est_time", time);
        estimate.addView(time);
        TextView hint = bodyText("");
        page.text.put("est_hint", hint);
        estimate.addView(hint);
        LinearLayout details = metricGrid();
        addMetricRef(details, page, "est_power", I18n.t("estimate_power"));
        addMetricRef(details, page, "est_energy", I18n.t("reference_energy"));
        estimate.addView(details);
        add(page.root, estimate, 0, 4, 0, 0);

        LinearLayout life = cardTitle(I18n.t("life_reference"));
        rowRef(life, page, "life_cycle", I18n.t("cycles"));
        rowRef(life, page, "life_rated_cycle", I18n.t("rated_cycles"));
        rowRef(life, page, "life_remaining_cycle", I18n.t("remaining_cycles"));
        rowRef(life, page, "life_energy", I18n.t("rated_energy"));
        rowRef(life, page, "life_years", I18n.t("safe_years"));
        add(page.root, life, 0, 10, 0, 0);

        LinearLayout reportCard = cardTitle(I18n.t("stage_report"));
        TextView reportMessage = bodyText(I18n.t("report_need_login"));
        page.text.put("report_message", reportMessage);
        reportCard.addView(reportMessage);
        Button generate = actionButton(I18n.t("generate_report"), H5Ui.CYAN);
        generate.setOnClickListener(view -> {
            if (listener != null) listener.onGenerateStageReport();
        });
        page.views.put("report_generate", generate);
        add(reportCard, generate, 0, 12, 0, 0);
        LinearLayout reportActions = H5Ui.row(getContext());
        Button view = actionButton(I18n.t("view_report"), H5Ui.OK);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onOpenStageReport();
        });
        Button share = actionButton(I18n.t("share_report"), H5Ui.CYAN);
        share.setOnClickListener(v -> {
            if (listener != null) listener.onShareStageReport();
        });
        reportActions.addView(view, new LinearLayout.LayoutParams(0, H5Ui.dp(getContext(), 46), 1));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, H5Ui.dp(getContext(), 46), 1);
        shareParams.setMargins(H5Ui.dp(getContext(), 6), 0, 0, 0);
        reportActions.addView(share, shareParams);
        page.views.put("report_actions", reportActions);
        add(reportCard, reportActions, 0, 9, 0, 0);
        add(page.root, reportCard, 0, 10, 0, 0);
        return page;
    }

    /**
     * infoRowRef registers every row under "row_" + key so updateInfo can hide rows that have no
     * data.
     */
    private Page buildInfo() {
        Page page = basePage("info");
        LinearLayout identity = cardTitle(I18n.t("device_identity"));
        infoRowRef(identity, page, "info_uid", I18n.t("device_uid"));
        infoRowRef(identity, page, "info_hw", I18n.t("hardware_version"));
        infoRowRef(identity, page, "info_fw", I18n.t("firmware_version"));
        add(page.root, identity, 0, 4, 0, 0);
        LinearLayout brand = cardTitle(I18n.t("brand_service"));
        infoRowRef(brand, page, "info_manufacturer", I18n.t("manufacturer"));
        infoRowRef(brand, page, "info_brand", I18n.t("brand"));
        infoRowRef(brand, page, "info_website", I18n.t("brand_website"));
        infoRowRef(brand, page, "info_phone", I18n.t("service_phone"));
        add(page.root, brand, 0, 10, 0, 0);
        LinearLayout product = cardTitle(I18n.t("product_info"));
        infoRowRef(product, page, "info_product", I18n.t("product_name"));
        infoRowRef(product, page, "info_model", I18n.t("product_model"));
        infoRowRef(product, page, "info_rated_power", I18n.t("rated_power"));
        infoRowRef(product, page, "info_rated_energy", I18n.t("rated_energy"));
        infoRowRef(product, page, "info_pack", I18n.t("battery_pack"));
        infoRowRef(product, page, "info_chemistry", I18n.t("battery_chemistry"));
        add(page.root, product, 0, 10, 0, 0);
        LinearLayout battery = cardTitle(I18n.t("battery_parameters"));
        infoRowRef(battery, page, "info_cell_vendor", I18n.t("battery_vendor"));
        infoRowRef(battery, page, "info_cell_brand", I18n.t("battery_brand"));
        infoRowRef(battery, page, "info_cell_model", I18n.t("battery_model"));
        infoRowRef(battery, page, "info_cell_count", I18n.t("battery_count"));
        infoRowRef(battery, page, "info_cell_capacity", I18n.t("single_capacity"));
        infoRowRef(battery, page, "info_total_capacity", I18n.t("total_capacity"));
        infoRowRef(battery, page, "info_rated_cycles", I18n.t("rated_cycles"));
        add(page.root, battery, 0, 10, 0, 0);
        LinearLayout usage = cardTitle(I18n.t("usage_records"));
        infoRowRef(usage, page, "info_first", I18n.t("first_activation"));
        infoRowRef(usage, page, "info_last", I18n.t("last_online"));
        add(page.root, usage, 0, 10, 0, 0);
        return page;
    }

    /**
     * The device list, the delete-account row and the shell-driven URL rows are fixed at build
     * time. They change only when the account JSON or shell triggers a rebuild. updateMe refreshes
     * just the name, phone, status and buttons.
     */
    private Page buildMe() {
        Page page = basePage("me");
        LinearLayout profile = H5Ui.card(getContext(), 14);
        profile.setOnClickListener(view -> {
            if (listener != null) listener.onEditProfile();
        });
        TextView name = valueMedium(account.loggedIn() ? displayName() : I18n.t("local_user"));
        page.text.put("me_name", name);
        profile.addView(name);
        TextView phone = bodyText(account.loggedIn() ? account.phoneMasked : I18n.t("not_logged_in"));
        page.text.put("me_phone", phone);
        profile.addView(phone);
        TextView status = bodyText(account.loggedIn()
                ? I18n.t("recent_devices") + " · " + account.devices.size()
                : I18n.t("local_user_hint"));
        page.text.put("me_status", status);
        profile.addView(status);
        Button login = actionButton(I18n.t("login_register"), H5Ui.CYAN);
        login.setOnClickListener(view -> {
            if (listener != null) listener.onLoginAction();
        });
        page.views.put("me_login", login);
        add(profile, login, 0, 12, 0, 0);
        add(page.root, profile, 0, 4, 0, 0);

        LinearLayout devices = cardTitle(I18n.t("recent_devices"));
        if (account.devices.isEmpty()) {
            devices.addView(bodyText(I18n.t("no_recent_devices")));
        } else {
            for (UserAccount.Device device : account.devices) {
                // A null or empty alias falls back to the device model.
                String nameValue = device.alias == null || device.alias.isEmpty() ? device.model : device.alias;
                // Lines are the name, then the UID, then a last-online line only when lastSeenAt
                // is non-empty. The text is selectable so the UID can be copied.
                TextView item = bodyText(nameValue + "\n" + device.uid
                        + (device.lastSeenAt.isEmpty() ? "" : "\n" + I18n.t("last_online") + "：" + I18n.dateTime(device.lastSeenAt)));
                item.setTextIsSelectable(true);
                devices.addView(item);
                devices.addView(H5Ui.divider(getContext()));
            }
        }
        page.views.put("me_devices", devices);
        add(page.root, devices, 0, 10, 0, 0);

        LinearLayout preferences = cardTitle(I18n.t("preferences"));
        clickRow(preferences, I18n.t("language"), languageText(), () -> {
            if (listener != null) listener.onLanguageAction();
        });
        clickRow(preferences, I18n.t("appearance_mode"), appearanceText(), () -> {
            if (listener != null) listener.onAppearanceAction();
        });
        clickRow(preferences, I18n.t("temperature_unit"),
                I18n.t("F".equals(I18n.temperatureUnit()) ? "fahrenheit" : "celsius"),
                () -> {
                    if (listener != null) listener.onTemperatureUnitAction();
                });
        add(page.root, preferences, 0, 10, 0, 0);

        LinearLayout privacy = cardTitle(I18n.t("privacy_security"));
        clickRow(privacy, I18n.t("change_password"), "›", () -> {
            if (listener != null) listener.onChangePassword();
        });
        clickRow(privacy, I18n.t("account_sessions"), "›", () -> {
            if (listener != null) listener.onAccountSessions();
        });
        clickRow(privacy, I18n.t("privacy_24h"), "›", () -> {
            // Passes the fixed key "privacy24" instead of a URL, leaving the listener to resolve
            // it.
            if (listener != null) listener.onOpenUrl("privacy24");
        });
        // Policy, agreement, website and support rows appear only for non-empty shell strings. The
        // support row passes "tel:" + phone.
        if (!shell.privacyUrl.isEmpty()) clickRow(privacy, I18n.t("privacy_policy"), "›",
                () -> {
                    if (listener != null) listener.onOpenUrl(shell.privacyUrl);
                });
        if (!shell.agreementUrl.isEmpty()) clickRow(privacy, I18n.t("user_agreement"), "›",
                () -> {
                    if (listener != null) listener.onOpenUrl(shell.agreementUrl);
                });
        if (account.loggedIn()) clickRow(privacy, I18n.t("delete_account"), "›",
                () -> {
                    if (listener != null) listener.onDeleteAccount();
                });
        add(page.root, privacy, 0, 10, 0, 0);

        LinearLayout about = cardTitle(I18n.t("about_app"));
        row(about, I18n.t("current_version"), "V" + BuildConfig.VERSION_NAME);
        clickRow(about, I18n.t("check_update"), "›", () -> {
            if (listener != null) listener.onCheckUpdate();
        });
        if (!shell.brandWebsite.isEmpty()) {
            clickRow(about, I18n.t("brand_website"), shell.brandWebsite,
                    () -> {
                        if (listener != null) listener.onOpenUrl(shell.brandWebsite);
                    });
        }
        if (!shell.supportPhone.isEmpty()) {
            clickRow(about, I18n.t("contact_support"), shell.supportPhone,
                    () -> {
                        if (listener != null) listener.onOpenUrl("tel:" + shell.supportPhone);
                    });
        }
        add(page.root, about, 0, 10, 0, 0);
        // The same button logs out when signed in and opens login otherwise. The click handler
        // checks account.loggedIn() when tapped, not when built.
        Button logout = actionButton(account.loggedIn()
                        ? I18n.t("logout")
                        : I18n.t("login_register"),
                account.loggedIn() ? H5Ui.DANGER : H5Ui.CYAN);
        logout.setOnClickListener(view -> {
            if (listener == null) return;
            if (account.loggedIn()) listener.onLogoutAction();
            else listener.onLoginAction();
        });
        page.views.put("me_logout", logout);
        add(page.root, logout, 0, 14, 0, 8);
        return page;
    }

    /**
     * The header is refreshed first, then each page. Each update method returns early when its
     * page is missing.
     */
    private void updateAllTexts() {
        updateHeader();
        updateMonitor();
        updateSafety();
        updateLife();
        updateInfo();
        updateMe();
    }

    private void updateMonitor() {
        Page page = pages.get("monitor");
        if (page == null) return;
        // Merged field map, with snapshot values over profile "_data_" values. StatusMaps uses it
        // to derive the device and port states.
        Map<String, String> rows = effectiveFields();
        set(page, "soc", has("SOC") ? val("SOC", 0, "0") + "%" : "—", H5Ui.TEXT);
        set(page, "pack_voltage", mainVoltage(), H5Ui.TEXT);
        // The whole-device state is computed once here for the hero chip and again for the "sys"
        // metric.
        String state = StatusMaps.wholeDevice(rows);
        set(page, "hero_state", state, StatusMaps.wholeDeviceColor(rows));
        // A missing or unparseable temperature gives null, which selects the muted color. The
        // state of the text itself comes from I18n.temperature.
        Double temperature = Formatters.number(raw("T"));
        set(page, "temp", I18n.temperature(temperature), temperature == null ? H5Ui.MUTED : H5Ui.TEXT);
        set(page, "runtime", Formatters.durationFromSeconds(raw("TIME")), H5Ui.TEXT);
        set(page, "cycle", val("CYCLE", 0, I18n.t("not_reported")), H5Ui.TEXT);
        set(page, "wh", val("WH", 2, I18n.t("not_reported")), numericColor("WH"));
        set(page, "ah", val("AH", 0, I18n.t("not_reported")), numericColor("AH"));
        set(page, "sys", StatusMaps.wholeDevice(rows), StatusMaps.wholeDeviceColor(rows));
        set(page, "usb_port", StatusMaps.compactUsbPorts(rows), H5Ui.CYAN);
        set(page, "usb_state", StatusMaps.aggregateUsbState(rows), StatusMaps.aggregateUsbColor(rows));
        set(page, "protocol", StatusMaps.protocol(raw("PROTOCOL_STATUS")), H5Ui.CYAN);
        set(page, "usb_v", val("USBV", 3, I18n.t("not_reported")), numericColor("USBV"));
        set(page, "usb_a", val("USBA", 3, I18n.t("not_reported")), numericColor("USBA"));
        set(page, "usb_w", val("USBW", 2, I18n.t("not_reported")), numericColor("USBW"));
        set(page, "xt_state", StatusMaps.xtState(rows), StatusMaps.xtWorking(rows) ? H5Ui.OK : H5Ui.MUTED);
        set(page, "xt_v", val("XTV", 3, I18n.t("not_reported")), numericColor("XTV"));
        set(page, "xt_a", val("XTA", 3, I18n.t("not_reported")), numericColor("XTA"));
        set(page, "xt_w", val("XTW", 2, I18n.t("not_reported")), numericColor("XTW"));
        // The USB card is visible when any USB voltage, current, power, port or protocol key has a
        // non-blank raw value.
        show(page, "usb", hasAny("USBV", "USBA", "USBW", "USB-C1", "USB-C2", "USB-A", "PROTOCOL_STATUS"));
        show(page, "xt", hasAny("XTV", "XTA", "XTW"));
        // Custom metrics are rediscovered from the profile on each refresh. Values for fields with
        // no registered TextView are dropped by set.
        for (String key : profile.copy().keySet()) {
            if (key.startsWith("_field_group_") && "custom_realtime".equalsIgnoreCase(profile.get(key))) {
                // Strips the prefix. For example, "_field_group_FAN" gives "FAN", which is read as
                // raw data and written to "custom_FAN".
                String field = key.substring("_field_group_".length());
                set(page, "custom_" + field, rawOr(field, I18n.t("not_reported")), numericColor(field));
            }
        }
    }

    private void updateSafety() {
        Page page = pages.get("safe");
        if (page == null) return;
        // The count comes from the profile field "_alarm_count", defaulting to 0 and truncated
        // toward zero, so 2.9 becomes 2.
        int alarmCount = (int) numProfile("_alarm_count", 0);
        set(page, "safety_title", alarmCount > 0 ? I18n.t("safety_alarm") : I18n.t("safety_normal"),
                alarmCount > 0 ? H5Ui.DANGER : H5Ui.OK);
        List<Double> cells = normalizedCells();
        int expected = expectedCells();
        // Missing cell detail takes priority over the alarm hint. For example, battery_pack "4S"
        // with CELLS "3.31|3.30" gives 2 parsed cells against 4 expected, so the unavailable text
        // shows even when alarms exist.
        String hint = expected > 1 && cells.size() < expected
                ? I18n.t("cell_detail_unavailable")
                : (alarmCount > 0
                ? (I18n.english() ? "Review the latest alarm and stop use if necessary." : "请查看最近告警，必要时停止使用设备。")
                : (I18n.english() ? "Temperature and device status are displayed from current local BLE data." : "当前温度与设备状态来自本地蓝牙实时数据。"));
        set(page, "safety_hint", hint, H5Ui.SUB);

        Double temperature = Formatters.number(raw("T"));
        set(page, "safe_temp", I18n.temperature(temperature), temperature == null ? H5Ui.MUTED : H5Ui.TEXT);
        set(page, "safe_system", StatusMaps.system(raw("SYS_STATUS")), StatusMaps.systemColor(raw("SYS_STATUS")));

        String alarmText;
        if (alarmCount <= 0) {
            // With no alarms, "no alarms" is shown only while the cloud is connected; otherwise
            // the text says alarm data is unavailable.
            alarmText = I18n.t(cloudConnected() ? "no_alarms" : "cloud_alarm_unavailable");
        } else {
            StringBuilder builder = new StringBuilder();
            // At most five alarms are listed, read from _alarm_0_* to _alarm_4_*. Blank value and
            // time parts are left out, and the time goes on an indented second line.
            for (int index = 0; index < Math.min(5, alarmCount); index++) {
                if (index > 0) builder.append("\n");
                builder.append("• ").append(profile.getOr("_alarm_" + index + "_title", I18n.t("safety_alarm")));
                String value = profile.get("_alarm_" + index + "_value");
                if (!value.isEmpty()) builder.append(" · ").append(value);
                String time = profile.get("_alarm_" + index + "_time");
                if (!time.isEmpty()) builder.append("\n  ").append(I18n.dateTime(time));
            }
            alarmText = builder.toString();
        }
        set(page, "alarms", alarmText, alarmCount > 0 ? H5Ui.DANGER : H5Ui.TEXT);
    }

    private void updateLife() {
        Page page = pages.get("life");
        if (page == null) return;
        // The estimator takes the whole snapshot and profile and returns ready-made texts for the
        // state, time, hint, power and energy.
        RuntimeEstimator.Result result = estimator.calculate(snapshot, profile);
        set(page, "est_state", result.state, StatusMaps.systemColor(raw("SYS_STATUS")));
        set(page, "est_time", result.time, H5Ui.TEXT);
        set(page, "est_hint", result.hint, H5Ui.SUB);
        set(page, "est_power", result.powerText, H5Ui.TEXT);
        // The energy metric's label is renamed per result by taking the first child of the value
        // TextView's parent and casting it to TextView.
        TextView energyLabel = page.text.get("est_energy");
        if (energyLabel != null && energyLabel.getParent() instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) energyLabel.getParent();
            if (container.getChildCount() > 0) ((TextView) container.getChildAt(0)).setText(result.energyLabel);
        }
        set(page, "est_energy", result.energyText, H5Ui.TEXT);
        // Remaining cycles are max(0, rated - cycle), rounded. For example, rated 2000 and cycle
        // 153.4 gives 1846.6, which shows as 1847. With no rated count, both rated and remaining
        // show "not reported".
        double cycle = num("CYCLE", 0);
        double ratedCycle = numProfile("rated_cycle_count", 0);
        set(page, "life_cycle", fmtInt(cycle), H5Ui.TEXT);
        set(page, "life_rated_cycle", ratedCycle > 0 ? fmtInt(ratedCycle) : I18n.t("not_reported"), H5Ui.TEXT);
        set(page, "life_remaining_cycle", ratedCycle > 0 ? fmtInt(Math.max(0, ratedCycle - cycle)) : I18n.t("not_reported"), H5Ui.TEXT);
        set(page, "life_energy", profile.getOr("rated_energy", I18n.t("not_reported")), H5Ui.TEXT);
        set(page, "life_years", profile.has("safe_years")
                ? profile.get("safe_years") + (I18n.english() ? " years" : " 年")
                : I18n.t("not_reported"), H5Ui.TEXT);
        // Message precedence: generating, then ready, then not logged in, then cloud offline, then
        // report.message or a default prompt. Only the ERROR status turns the message red.
        boolean reportReady = report.status == StageReportState.Status.READY;
        String reportMessage;
        if (report.status == StageReportState.Status.GENERATING) {
            reportMessage = I18n.t("generating_report");
        } else if (reportReady) {
            reportMessage = I18n.t("report_generated");
        } else if (!loggedIn) {
            reportMessage = I18n.t("report_need_login");
        } else if (!cloudConnected()) {
            reportMessage = I18n.t("report_cloud_offline");
        } else {
            reportMessage = report.message == null || report.message.isEmpty()
                    ? (I18n.english() ? "Generate a report from the current cloud session." : "基于当前云端连接会话生成报告。")
                    : report.message;
        }
        set(page, "report_message", reportMessage,
                report.status == StageReportState.Status.ERROR ? H5Ui.DANGER : H5Ui.SUB);
        View generate = page.views.get("report_generate");
        View actions = page.views.get("report_actions");
        if (generate instanceof Button) {
            ((Button) generate).setText(I18n.t(
                    report.status == StageReportState.Status.GENERATING
                            ? "generating_report" : "generate_report"));
            // Disabled only while a report is generating, which blocks repeat taps.
            generate.setEnabled(report.status != StageReportState.Status.GENERATING);
        }
        // The view and share buttons appear only once the report status is READY.
        if (actions != null) actions.setVisibility(reportReady ? VISIBLE : GONE);
    }

    /**
     * Each value is passed to infoSet, which hides its row when the value is blank or the "not
     * reported" text. UID and versions first try live data (snapshot, then profile "_data_"), then
     * the lowercase profile key, and finally the "not reported" placeholder, which hides the row.
     */
    private void updateInfo() {
        Page page = pages.get("info");
        if (page == null) return;
        infoSet(page, "info_uid", rawOr("UID", profile.getOr("uid", I18n.t("not_reported"))));
        infoSet(page, "info_hw", rawOr("HW_VER", profile.getOr("hw_ver", I18n.t("not_reported"))));
        infoSet(page, "info_fw", rawOr("FW_VER", profile.getOr("fw_ver", I18n.t("not_reported"))));
        infoSet(page, "info_manufacturer", first("manufacturer_name", "manufacturer"));
        infoSet(page, "info_brand", first("brand_name", "brand"));
        infoSet(page, "info_website", first("brand_website", "website"));
        infoSet(page, "info_phone", first("brand_service_phone", "service_phone"));
        infoSet(page, "info_product", first("product_name", "name"));
        // The key "MODEL" is special-cased in first() to read live data instead of the profile.
        infoSet(page, "info_model", first("product_model", "model", "MODEL"));
        infoSet(page, "info_rated_power", profile.get("rated_power"));
        infoSet(page, "info_rated_energy", profile.get("rated_energy"));
        infoSet(page, "info_pack", profile.get("battery_pack"));
        infoSet(page, "info_chemistry", first("battery_type", "battery_chemistry"));
        infoSet(page, "info_cell_vendor", first("battery_manufacturer", "cell_manufacturer"));
        infoSet(page, "info_cell_brand", first("battery_brand", "cell_brand"));
        infoSet(page, "info_cell_model", first("battery_model", "cell_model"));
        infoSet(page, "info_cell_count", first("battery_count", "cell_count"));
        infoSet(page, "info_cell_capacity", first("single_cell_capacity", "cell_capacity"));
        infoSet(page, "info_total_capacity", first("battery_total_capacity", "total_capacity"));
        infoSet(page, "info_rated_cycles", first("rated_cycle_count", "cycle_life"));
        // These two rows always carry text: either a formatted date or a pending/unavailable
        // message.
        infoSet(page, "info_first", profile.has("activated_at")
                ? I18n.dateTime(profile.get("activated_at"))
                : I18n.t("pending_first_sync"));
        infoSet(page, "info_last", profile.has("last_seen_at")
                ? I18n.dateTime(profile.get("last_seen_at"))
                : I18n.t("cloud_data_unavailable"));
    }

    /**
     * The login button hides once logged in, and the bottom button's label follows the same state.
     */
    private void updateMe() {
        Page page = pages.get("me");
        if (page == null) return;
        set(page, "me_name", account.loggedIn() ? displayName() : I18n.t("local_user"), H5Ui.TEXT);
        set(page, "me_phone", account.loggedIn() ? account.phoneMasked : I18n.t("not_logged_in"), H5Ui.SUB);
        set(page, "me_status", account.loggedIn()
                ? I18n.t("recent_devices") + " · " + account.devices.size()
                : I18n.t("local_user_hint"), H5Ui.SUB);
        show(page, "me_login", !account.loggedIn());
        View logout = page.views.get("me_logout");
        if (logout instanceof Button) {
            ((Button) logout).setText(I18n.t(account.loggedIn() ? "logout" : "login_register"));
        }
    }

    /**
     * True for the codes server_confirmed and connected, for raw text containing the Chinese
     * connected phrase, or for text containing "cloud connected" in any case. States such as
     * syncing count as not connected.
     */
    private boolean cloudConnected() {
        if (cloudState == null) return false;
        String normalized = cloudState.toLowerCase(Locale.ROOT);
        return "server_confirmed".equals(normalized)
                || "connected".equals(normalized)
                || cloudState.contains("已连接")
                || normalized.contains("cloud connected");
    }

    /**
     * A blank nickname falls back to a localized placeholder name.
     */
    private String displayName() {
        if (account.nickname != null && !account.nickname.trim().isEmpty()) return account.nickname;
        return I18n.english() ? "Sample User" : "示例用户";
    }

    /**
     * Reads the stored "language" preference, defaulting to "system". "en-US" shows English, and
     * any other stored value shows the simplified-Chinese label.
     */
    private String languageText() {
        String current = SecurePrefs.getString("language", "system");
        return I18n.t("system".equals(current)
                ? "follow_system"
                : (("en-US".equals(current)) ? "english" : "simplified_chinese"));
    }

    /**
     * "light" and "dark" map to their own labels, and any other mode shows follow-system.
     */
    private String appearanceText() {
        String mode = ThemeManager.mode();
        return I18n.t("light".equals(mode)
                ? "light_mode"
                : ("dark".equals(mode) ? "dark_mode" : "follow_system"));
    }

    /**
     * Unknown keys are ignored. Text is assigned only when it differs, avoiding needless relayouts
     * on each refresh, while the color is always applied.
     */
    private void set(Page page, String key, String value, int color) {
        TextView view = page.text.get(key);
        if (view == null) return;
        if (!String.valueOf(view.getText()).equals(value)) view.setText(value);
        view.setTextColor(color);
    }

    private void show(Page page, String key, boolean visible) {
        View view = page.views.get(key);
        if (view != null) view.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A row is hidden when the value is null, blank, or equal to the localized "not reported"
     * text. A hidden row's TextView keeps its previous text because set is skipped.
     */
    private void infoSet(Page page, String key, String value) {
        View row = page.views.get("row_" + key);
        boolean available = value != null && !value.trim().isEmpty() && !I18n.t("not_reported").equals(value);
        if (row != null) row.setVisibility(available ? VISIBLE : GONE);
        if (available) set(page, key, value, H5Ui.TEXT);
    }

    /**
     * Returns the first non-blank candidate, with "MODEL" taken from live data and all others from
     * the profile. If none is found it returns an empty string, which infoSet hides.
     */
    private String first(String... keys) {
        for (String key : keys) {
            String value = "MODEL".equals(key) ? raw("MODEL") : profile.get(key);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return "";
    }

    /**
     * A blank snapshot value falls through to the profile's "_data_" + upper-cased key. For
     * example, raw("t") reads snapshot "t", then profile "_data_T".
     */
    private String raw(String key) {
        String value = snapshot.get(key);
        if (value != null && !value.trim().isEmpty()) return value;
        return profile.get("_data_" + key.toUpperCase(Locale.ROOT));
    }

    private String rawOr(String key, String fallback) {
        String value = raw(key);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private boolean has(String key) {
        String value = raw(key);
        return value != null && !value.trim().isEmpty();
    }

    private boolean hasAny(String... keys) {
        for (String key : keys) if (has(key)) return true;
        return false;
    }

    /**
     * Profile "_data_" entries are added with the six-character prefix removed, then every
     * snapshot field overwrites any entry with the same name, so live data wins.
     */
    private Map<String, String> effectiveFields() {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : profile.copy().entrySet()) {
            if (entry.getKey().startsWith("_data_")) values.put(entry.getKey().substring(6), entry.getValue());
        }
        values.putAll(snapshot.copyFields());
        return values;
    }

    /**
     * Formatters.decimal turns the raw value into text with at most maximumDecimals places, or
     * returns fallback.
     */
    private String val(String key, int maximumDecimals, String fallback) {
        return Formatters.decimal(raw(key), maximumDecimals, fallback);
    }

    private double num(String key, double fallback) {
        Double value = Formatters.number(raw(key));
        return value == null ? fallback : value;
    }

    private double numProfile(String key, double fallback) {
        Double value = Formatters.number(profile.get(key));
        return value == null ? fallback : value;
    }

    /**
     * The XT voltage is used only when it parses above zero; otherwise the USB voltage is used as
     * is. For example, XTV "0" and USBV "5.02" give "5.020". The result is "—" when neither
     * parses.
     */
    private String mainVoltage() {
        Double xt = Formatters.number(raw("XTV"));
        Double usb = Formatters.number(raw("USBV"));
        Double value = xt != null && xt > 0 ? xt : usb;
        return value == null ? "—" : String.format(I18n.locale(), "%.3f", value);
    }

    /**
     * Zero and unparseable values are muted, so a port reading 0 W looks inactive.
     */
    private int numericColor(String key) {
        return num(key, 0) == 0 ? H5Ui.MUTED : H5Ui.TEXT;
    }

    /**
     * Reads the series count from battery_pack, trying digits before the Chinese count suffix
     * first and then digits before "S" in any case. For example, "4S2P" gives 4 and "13s" gives
     * 13. With no match it returns 0, which callers treat as unknown.
     */
    private int expectedCells() {
        String pack = profile.get("battery_pack");
        Matcher chinese = Pattern.compile("(\\d+)\\s*串").matcher(pack);
        if (chinese.find()) return Integer.parseInt(chinese.group(1));
        Matcher series = Pattern.compile("(\\d+)\\s*S", Pattern.CASE_INSENSITIVE).matcher(pack);
        return series.find() ? Integer.parseInt(series.group(1)) : 0;
    }

    /**
     * Splits CELLS on "|", strips "V" or "v" and parses each token, silently skipping tokens that
     * fail. Extra readings beyond the expected count are cut off.
     */
    private List<Double> normalizedCells() {
        List<Double> values = new ArrayList<>();
        String raw = raw("CELLS");
        if (raw != null) {
            for (String token : raw.split("\\|")) {
                try {
                    values.add(Double.parseDouble(token.trim().replace("V", "").replace("v", "")));
                } catch (Exception ignored) {
                }
            }
        }
        int expected = expectedCells();
        if (expected > 0 && values.size() > expected) values = new ArrayList<>(values.subList(0, expected));
        // With a multi-cell pack, a single reading above 6.0 is not treated as a cell voltage. For
        // example, "4S" with CELLS "13.2" gives an empty list, so the safety hint reports cell
        // detail as unavailable.
        if (expected > 1 && values.size() == 1 && values.get(0) > 6.0) return new ArrayList<>();
        return values;
    }

    /**
     * Rounds to the nearest integer with halves going up, so 2.5 gives "3".
     */
    private String fmtInt(double value) {
        return String.valueOf((int) Math.round(value));
    }

    /**
     * The heading is child 0. That is why the row helpers add a divider only when the child count
     * is above 1: between rows, never before the first.
     */
    private LinearLayout cardTitle(String title) {
        LinearLayout card = H5Ui.card(getContext(), 10);
        TextView heading = H5Ui.title(getContext(), title);
        heading.setPadding(0, 0, 0, H5Ui.dp(getContext(), 4));
        card.addView(heading);
        return card;
    }

    private TextView label(String text) {
        return H5Ui.text(getContext(), text, 11.5f, H5Ui.SUB);
    }

    private TextView valueBig(String text) {
        TextView result = H5Ui.text(getContext(), text, H5Ui.compact(getContext()) ? 37f : 42f, H5Ui.TEXT);
        result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    private TextView valueMedium(String text) {
        TextView result = H5Ui.text(getContext(), text, H5Ui.compact(getContext()) ? 19f : 21f, H5Ui.TEXT);
        result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    private TextView bodyText(String text) {
        TextView result = H5Ui.text(getContext(), text, 12.5f, H5Ui.SUB);
        result.setPadding(0, H5Ui.dp(getContext(), 5), 0, H5Ui.dp(getContext(), 5));
        return result;
    }

    private LinearLayout metricGrid() {
        LinearLayout result = H5Ui.column(getContext());
        result.setPadding(0, H5Ui.dp(getContext(), 5), 0, 0);
        return result;
    }

    /**
     * Lays metrics out two per row. The grid's tag holds its last row, and a row's tag becomes
     * TRUE once it holds two metrics. The value TextView is read from the metric cell's tag. For
     * example, six metrics give three full rows, while five leave the last row with one metric
     * beside the spacer.
     */
    private void addMetricRef(LinearLayout grid, Page page, String key, String label) {
        LinearLayout lastRow = (LinearLayout) grid.getTag();
        if (lastRow != null && !Boolean.TRUE.equals(lastRow.getTag())) {
            // Second metric of a row replaces the spacer.
            if (lastRow.getChildCount() > 1 && "spacer".equals(lastRow.getChildAt(1).getTag())) {
                // Removes the spacer so the second metric takes that weight-1 slot beside the
                // first.
                lastRow.removeViewAt(1);
            }
            LinearLayout cell = H5Ui.metric(getContext(), label, "—");
            TextView value = (TextView) cell.getTag();
            page.text.put(key, value);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(H5Ui.dp(getContext(), 8), 0, 0, 0);
            lastRow.addView(cell, params);
            lastRow.setTag(Boolean.TRUE);
            return;
        }
        LinearLayout row = H5Ui.row(getContext());
        row.setGravity(Gravity.TOP);
        row.setTag(Boolean.FALSE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only rows after the first get the 8dp top gap.
        if (grid.getChildCount() > 0) params.setMargins(0, H5Ui.dp(getContext(), 8), 0, 0);
        grid.addView(row, params);
        grid.setTag(row);
        LinearLayout cell = H5Ui.metric(getContext(), label, "—");
        TextView value = (TextView) cell.getTag();
        page.text.put(key, value);
        row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Keeps a lone metric at half width until a second one is added.
        View spacer = new View(getContext());
        spacer.setTag("spacer");
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
        spacerParams.setMargins(H5Ui.dp(getContext(), 8), 0, 0, 0);
        row.addView(spacer, spacerParams);
    }

    /**
     * The value TextView is taken as child 1 of the info row and registered under key, with "—"
     * until the first refresh.
     */
    private void rowRef(LinearLayout parent, Page page, String key, String label) {
        if (parent.getChildCount() > 1) parent.addView(H5Ui.divider(getContext()));
        LinearLayout row = H5Ui.infoRow(getContext(), label, "—");
        TextView value = (TextView) row.getChildAt(1);
        page.text.put(key, value);
        parent.addView(row);
    }

    /**
     * Like rowRef, but it starts empty and also registers the row itself so infoSet can hide it.
     */
    private void infoRowRef(LinearLayout parent, Page page, String key, String label) {
        if (parent.getChildCount() > 1) parent.addView(H5Ui.divider(getContext()));
        LinearLayout row = H5Ui.infoRow(getContext(), label, "");
        TextView value = (TextView) row.getChildAt(1);
        page.text.put(key, value);
        page.views.put("row_" + key, row);
        parent.addView(row);
    }

    /**
     * A static row with no registration, used for values fixed at build time such as the app
     * version.
     */
    private void row(LinearLayout parent, String label, String value) {
        if (parent.getChildCount() > 1) parent.addView(H5Ui.divider(getContext()));
        parent.addView(H5Ui.infoRow(getContext(), label, value));
    }

    /**
     * The same click listener goes on the row and on every child, so a tap anywhere triggers the
     * action. Children are made non-focusable and non-selectable so they neither take focus from
     * the row nor swallow taps for text selection.
     */
    private void clickRow(LinearLayout parent, String label, String value, Runnable action) {
        if (parent.getChildCount() > 1) parent.addView(H5Ui.divider(getContext()));
        LinearLayout row = H5Ui.infoRow(getContext(), label, value);
        row.setMinimumHeight(H5Ui.dp(getContext(), 46));
        View.OnClickListener clickListener = view -> action.run();
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(clickListener);
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            child.setClickable(true);
            child.setFocusable(false);
            child.setOnClickListener(clickListener);
            if (child instanceof TextView) {
                ((TextView) child).setTextIsSelectable(false);
            }
        }
        parent.addView(row);
    }

    /**
     * Tinted button whose fill (alpha 30) and 14dp-rounded stroke (alpha 80) both come from the
     * text color.
     */
    private Button actionButton(String text, int color) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(12.5f);
        button.setTextColor(color);
        button.setBackground(H5Ui.bg(
                Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)),
                H5Ui.dp(getContext(), 14),
                Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
        ));
        return button;
    }

    /**
     * Margins are given in dp and converted here; the child spans the parent width and wraps its
     * height.
     */
    private void add(ViewGroup parent, View child, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(H5Ui.dp(getContext(), left), H5Ui.dp(getContext(), top),
                H5Ui.dp(getContext(), right), H5Ui.dp(getContext(), bottom));
        parent.addView(child, params);
    }

    private GradientDrawable background() {
        return H5Ui.pageBackground();
    }

    /**
     * One page: a ScrollView wrapping a padded column. The text map holds value TextViews by key
     * for set, and the views map holds cards, buttons and info rows for show and infoSet.
     */
    private static final class Page {
        final ScrollView scroll;
        final LinearLayout root;
        final Map<String, TextView> text = new HashMap<>();
        final Map<String, View> views = new HashMap<>();

        Page(Context context) {
            scroll = new ScrollView(context);
            // fillViewport stretches short pages to the full height, and the bottom padding of
            // 22dp keeps the last card off the nav bar.
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            root = H5Ui.column(context);
            int horizontal = H5Ui.compact(context) ? 14 : 16;
            root.setPadding(H5Ui.dp(context, horizontal), 0, H5Ui.dp(context, horizontal), H5Ui.dp(context, 22));
            scroll.addView(root,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
