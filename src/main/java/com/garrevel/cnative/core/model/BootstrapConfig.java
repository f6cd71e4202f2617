/*
 * Holds the settings the app starts with: branding and support contacts, gating flags for enabled,
 * login and maintenance, legal document versions and links, locale choices, splash download
 * details, data on an available release, and the menu list. Defaults come from the field
 * initializers, and several display texts are looked up through I18n when the object is
 * constructed. The copy method builds a fresh instance and copies every field into it, refilling
 * its two lists in place, so a caller can change the copy's lists without affecting the source.
 */
package com.garrevel.cnative.core.model;

import com.garrevel.cnative.core.i18n.I18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BootstrapConfig {
    public String appName = I18n.t("app_default_name");
    public String appSubtitle = I18n.t("app_default_subtitle");
    public String brandName = "";
    public String appLogoUrl = "";
    public String supportPhone = "";
    public String supportEmail = "";
    public String brandWebsite = "";
    public boolean appEnabled = true;
    public boolean loginRequired = true;
    public boolean maintenanceMode = false;
    public String maintenanceMessage = I18n.t("maintenance");
    public String privacyVersion = "1.0";
    public String agreementVersion = "1.0";
    public String privacyUrl = "";
    public String agreementUrl = "";
    public String defaultLocale = "zh-CN";
    public long splashMinDurationMs = 1200L;
    public String splashUrl = "";
    public String splashSha256 = "";
    public long splashSize = 0L;

    public boolean hasUpdate = false;
    public boolean updateRequired = false;
    public int releaseId = 0;
    public int releaseVersionCode = 0;
    public String releaseVersionName = "";
    public String releaseNotes = "";
    public String apkUrl = "";
    public String apkSha256 = "";
    public String packageName = "";
    public long apkSize = 0L;

    /**
     * Both list references are final, so their contents can only be changed in place with clear
     * and add, which is how copy and resetDefaultMenus work.
     */
    public final List<String> supportedLocales = new ArrayList<>(Arrays.asList("zh-CN", "en-US"));
    public final List<MenuItem> menus = new ArrayList<>();

    public BootstrapConfig() {
        // Every new instance starts with the built-in menus, including the temporary one that copy
        // creates.
        resetDefaultMenus();
    }

    /**
     * Replaces the list with five entries in this order: monitor, safe, life, info, me. Titles and
     * page titles are looked up through I18n on every call, and each entry carries its own icon
     * key.
     */
    public void resetDefaultMenus() {
        menus.clear();
        menus.add(new MenuItem("monitor", I18n.t("monitor"), I18n.t("monitor_page"), "monitor"));
        menus.add(new MenuItem("safe", I18n.t("safe"), I18n.t("safe_page"), "shield"));
        menus.add(new MenuItem("life", I18n.t("life"), I18n.t("life_page"), "battery"));
        menus.add(new MenuItem("info", I18n.t("info"), I18n.t("info_page"), "info"));
        menus.add(new MenuItem("me", I18n.t("me"), I18n.t("me_page"), "user"));
    }

    public BootstrapConfig copy() {
        BootstrapConfig out = new BootstrapConfig();
        // The constructor has already added the default menus, so they are cleared first; without
        // this, the source's menus would be appended after the five defaults.
        out.menus.clear();
        // Only the MenuItem references are copied, which is enough because every MenuItem field is
        // final.
        out.menus.addAll(menus);
        out.appName = appName;
        out.appSubtitle = appSubtitle;
        out.brandName = brandName;
        out.appLogoUrl = appLogoUrl;
        out.supportPhone = supportPhone;
        out.supportEmail = supportEmail;
        out.brandWebsite = brandWebsite;
        out.appEnabled = appEnabled;
        out.loginRequired = loginRequired;
        out.maintenanceMode = maintenanceMode;
        out.maintenanceMessage = maintenanceMessage;
        out.privacyVersion = privacyVersion;
        out.agreementVersion = agreementVersion;
        out.privacyUrl = privacyUrl;
        out.agreementUrl = agreementUrl;
        out.defaultLocale = defaultLocale;
        out.splashMinDurationMs = splashMinDurationMs;
        out.splashUrl = splashUrl;
        out.splashSha256 = splashSha256;
        out.splashSize = splashSize;
        out.hasUpdate = hasUpdate;
        out.updateRequired = updateRequired;
        out.releaseId = releaseId;
        out.releaseVersionCode = releaseVersionCode;
        out.releaseVersionName = releaseVersionName;
        out.releaseNotes = releaseNotes;
        out.apkUrl = apkUrl;
        out.apkSha256 = apkSha256;
        out.apkSize = apkSize;
        out.packageName = packageName;
        // The locales get the same clear-then-refill treatment, so the copy gets its own list and
        // not the two initial defaults.
        out.supportedLocales.clear();
        out.supportedLocales.addAll(supportedLocales);
        return out;
    }

    /**
     * An immutable menu entry, made of a key, a tab title, a page title and an icon key.
     */
    public static final class MenuItem {
        public final String key;
        public final String title;
        public final String pageTitle;
        public final String icon;

        /**
         * Uses the title as the page title and leaves the icon empty.
         */
        public MenuItem(String key, String title) {
            this(key, title, title, "");
        }

        public MenuItem(String key, String title, String pageTitle, String icon) {
            this.key = key;
            this.title = title;
            // A null or whitespace-only page title falls back to the title, so ("me", "Me", "  ",
            // null) gives pageTitle "Me" and icon "".
            this.pageTitle = pageTitle == null || pageTitle.trim().isEmpty() ? title : pageTitle;
            this.icon = icon == null ? "" : icon;
        }
    }
}
