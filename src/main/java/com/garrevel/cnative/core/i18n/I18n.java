/*
 * Supplies the app's user-facing text and value formatting in Simplified Chinese or English. A
 * static initializer fills two parallel maps through put, one per language, both keyed by the same
 * string. t chooses a map by calling language() on every lookup, so a choice saved by setLanguage
 * applies on the next call with no cache to reset. The language and temperature-unit settings are
 * read from and written to SecurePrefs. temperature, durationMinutes and dateTime go through
 * english() or locale(), so their numbers, units and dates follow the same language choice as the
 * text.
 */
package com.garrevel.cnative.core.i18n;

import com.garrevel.cnative.core.storage.SecurePrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small i18n layer without third-party runtime dependencies. Every key has a
 * Chinese and an English entry; unknown keys are returned unchanged.
 */
public final class I18n {
    /**
     * Stored value that means "follow the device locale". It is also the default when nothing has
     * been saved yet, and the value setLanguage falls back to for any code it does not recognize.
     */
    public static final String SYSTEM = "system";
    /**
     * Concrete language codes. language() only ever returns one of these two, never SYSTEM.
     */
    public static final String ZH = "zh-CN";
    public static final String EN = "en-US";

    /**
     * Private maps that only put writes, and put runs only from the static initializer; after
     * class initialization they are only read. Because put writes both maps together, a key
     * present in one is present in the other.
     */
    private static final Map<String, String> zhStrings = new HashMap<>();
    private static final Map<String, String> enStrings = new HashMap<>();

    static {
        // Each entry is key, Chinese text, English text in that order. Repeating a key later would
        // silently replace both earlier texts, since put overwrites.
        put("app_default_name", "示例智能", "Acme Smart");
        put("app_default_subtitle", "微型储能站 · 安全可视化", "Micro Energy Station · Safety Visualization");
        put("monitor", "实时监测", "Monitor"); put("monitor_page", "实时监测", "Real-time Monitor");
        put("safe", "安全中心", "Safety"); put("safe_page", "安全中心", "Safety Center");
        put("life", "续航", "Runtime"); put("life_page", "续航/寿命", "Runtime & Battery Life");
        put("info", "信息", "Info"); put("info_page", "设备信息", "Device Information");
        put("me", "我的", "Me"); put("me_page", "我的", "My Account");
        put("connect_ble", "连接蓝牙", "Connect BLE"); put("disconnect_ble", "断开蓝牙", "Disconnect BLE"); put("cancel_connection", "取消连接", "Cancel"); put("disconnecting_ble", "正在断开", "Disconnecting"); put("ble_scanning_status", "正在扫描", "Scanning");
        put("ble_disconnected", "蓝牙已断开", "BLE disconnected"); put("ble_connecting", "蓝牙连接中", "BLE connecting"); put("ble_connected", "蓝牙已连接", "BLE connected"); put("ble_failed", "蓝牙连接失败", "BLE connection failed");
        put("cloud_wait_login", "等待登录", "Sign in for cloud"); put("cloud_connecting", "云端连接中", "Cloud connecting"); put("cloud_connected", "云端已连接", "Cloud connected"); put("cloud_offline", "云端离线", "Cloud offline"); put("local_mode", "本地模式", "Local mode");
        put("cloud_device_waiting", "云端待连接", "Cloud waiting"); put("cloud_waiting_upload", "完整组待同步", "Complete group pending"); put("cloud_syncing", "完整组同步中", "Complete group syncing"); put("cloud_confirmed", "完整组已同步", "Complete group synced"); put("cloud_retry_wait", "云端暂不可用", "Cloud temporarily unavailable"); put("cloud_reconnecting", "云端重连中", "Cloud reconnecting"); put("cloud_auth_required", "云端暂不可用", "Cloud temporarily unavailable"); put("cloud_group_dropped", "本组同步失败，已丢弃", "Group upload failed and was discarded");
        put("remaining_power", "剩余电量", "Remaining Battery"); put("pack_voltage", "电池组电压（V）", "Pack Voltage (V)"); put("battery_temp", "电池温度（℃）", "Battery Temp (°C)"); put("battery_temp_f", "电池温度（℉）", "Battery Temp (°F)"); put("runtime", "工作时长", "Runtime"); put("cycles", "循环次数", "Cycle Count");
        put("energy_wh", "能量（Wh）", "Energy (Wh)"); put("capacity_mah", "容量（mAh）", "Capacity (mAh)");
        put("system_status", "系统状态", "System Status"); put("whole_device_status", "整机状态", "Whole-device Status"); put("usb_data", "USB数据", "USB Data");
        put("usb_port", "USB端口", "USB Port"); put("usb_state", "USB工作状态", "USB Status"); put("protocol", "协议状态", "Protocol"); put("usb_voltage", "USB电压（V）", "USB Voltage (V)");
        put("usb_current", "USB电流（A）", "USB Current (A)"); put("usb_power", "USB功率（W）", "USB Power (W)"); put("dc_data", "DC/XT数据", "DC/XT Data");
        put("xt_voltage", "XT电压（V）", "XT Voltage (V)"); put("xt_current", "XT电流（A）", "XT Current (A)"); put("xt_power", "XT功率（W）", "XT Power (W)"); put("xt_state", "DC/XT状态", "DC/XT Status");
        put("other_realtime", "其他实时参数", "Other Live Metrics"); put("not_reported", "未上报", "Not reported");
        put("idle", "待机", "Standby"); put("working", "工作中", "Working"); put("charging", "充电中", "Charging"); put("discharging", "放电中", "Discharging");
        put("charge_discharge", "边充边放", "Charge & discharge"); put("multi_port", "多端口工作", "Multiple ports"); put("dc_xt_running", "DC/XT运行中", "DC/XT active");
        put("multi_interface_running", "多接口运行中", "Multiple interfaces active"); put("direction_unknown", "方向未知", "Direction unavailable"); put("not_working", "未工作", "Inactive");
        put("safety_status", "安全状态", "Safety Status"); put("safety_normal", "当前未发现设备告警", "No active device alarms"); put("safety_alarm", "检测到设备告警", "Device alarm detected");
        put("local_assessment", "本地安全参考", "Local Safety Reference"); put("cell_detail_unavailable", "当前未取得完整电芯明细，暂不进行串间一致性评估。", "Complete cell details are unavailable. Cell consistency is not evaluated.");
        put("recent_alarms", "最近告警记录", "Recent Alarms"); put("no_alarms", "暂无设备告警记录", "No device alarm records"); put("cloud_alarm_unavailable", "云端离线，告警记录暂不可用", "Cloud is offline. Alarm history is unavailable.");
        put("runtime_prediction", "续航预测", "Runtime Estimate"); put("life_reference", "寿命参考", "Battery Life Reference"); put("stage_report", "本阶段报告", "Current Session Report"); put("current_state", "当前状态", "Current Status");
        put("estimate_time", "预计时间", "Estimated Time"); put("estimate_full", "预计充满", "Estimated Full Charge"); put("estimate_remaining", "预计剩余使用", "Estimated Remaining Runtime"); put("cannot_estimate", "暂无法估算", "Unable to estimate"); put("estimate_power", "计算功率", "Calculated Power");
        put("reference_energy", "参考能量", "Reference Energy"); put("remaining_charge_energy", "剩余待充能量", "Energy to Full"); put("usable_energy", "当前可用能量", "Usable Energy"); put("constant_voltage", "恒压补能中", "Constant-voltage topping up");
        put("fully_charged", "已充满", "Fully charged"); put("battery_near_empty", "电量接近耗尽", "Battery nearly depleted"); put("power_balanced", "功率基本平衡，暂无法预测", "Input and output are balanced; estimate unavailable");
        put("rated_cycles", "额定循环次数", "Rated Cycles"); put("remaining_cycles", "剩余循环参考", "Remaining Cycle Reference"); put("rated_energy", "额定能量", "Rated Energy"); put("safe_years", "建议安全使用年限", "Recommended Safe Service Life");
        put("generate_report", "生成本阶段报告", "Generate Session Report"); put("generating_report", "报告生成中…", "Generating report…");
        put("view_report", "查看报告", "View Report"); put("copy_link", "复制链接", "Copy Link"); put("share_report", "分享报告", "Share Report");
        put("report_generated", "报告已生成", "Report generated"); put("report_need_login", "登录并完成设备验证后可生成报告", "Sign in and verify the device to generate a report");
        put("report_cloud_offline", "当前云端不可用，联网后可生成本阶段报告。本地监测不受影响。", "Cloud is unavailable. Generate the report when online; local monitoring remains available.");
        put("report_need_device", "请先连接设备并取得真实设备身份", "Connect the device and obtain its verified identity first");
        put("report_sync_pending", "当前会话数据仍在同步，请稍后重试", "Current session data is still syncing. Please try again shortly");
        put("report_failed", "报告生成失败，请等待同步完成后重试", "Report generation failed. Please try again after synchronization");
        put("device_identity", "设备身份", "Device Identity"); put("device_uid", "设备UID", "Device UID"); put("hardware_version", "硬件版本", "Hardware Version"); put("firmware_version", "固件版本", "Firmware Version");
        put("brand_service", "品牌与服务", "Brand & Service"); put("manufacturer", "厂商", "Manufacturer"); put("brand", "品牌", "Brand"); put("brand_website", "品牌网址", "Brand Website"); put("service_phone", "客服电话", "Support Phone");
        put("product_info", "产品信息", "Product Information"); put("product_name", "产品名称", "Product Name"); put("product_model", "产品型号", "Product Model"); put("rated_power", "额定功率", "Rated Power");
        put("battery_pack", "电池结构", "Battery Pack"); put("battery_chemistry", "电池体系", "Battery Chemistry"); put("battery_parameters", "电池参数", "Battery Parameters"); put("battery_vendor", "电池厂商", "Cell Manufacturer"); put("battery_brand", "电池品牌", "Cell Brand"); put("battery_model", "电池型号", "Cell Model"); put("battery_count", "电池数量", "Cell Count"); put("single_capacity", "单颗容量", "Single-cell Capacity"); put("total_capacity", "电池总容量", "Total Battery Capacity");
        put("usage_records", "使用记录", "Usage Records"); put("first_activation", "首次激活", "First Activation"); put("pending_first_sync", "待首次同步", "Pending first sync"); put("last_online", "最后在线", "Last Online"); put("cloud_data_unavailable", "暂未连接云端", "Cloud data unavailable");
        put("profile_card", "我的资料", "My Profile"); put("local_user", "本地使用", "Local Use"); put("cloud_user", "云端账号", "Cloud Account"); put("not_logged_in", "尚未登录云端账号", "Not signed in");
        put("local_user_hint", "连接设备后会自动同步云端；登录仅用于记录使用者信息和账号服务", "Device telemetry syncs automatically after connection; sign-in only records the user and enables account services");
        put("login_register", "登录 / 注册", "Sign In / Register"); put("nickname", "昵称", "Nickname"); put("phone", "手机号", "Phone"); put("registered_at", "注册时间", "Registered At"); put("last_login", "最后登录", "Last Sign-in");
        put("recent_devices", "最近使用设备", "Recently Used Devices"); put("my_devices", "最近使用设备", "Recently Used Devices"); put("no_recent_devices", "暂无最近使用设备", "No recently used devices");
        put("preferences", "偏好设置", "Preferences"); put("language", "语言", "Language"); put("follow_system", "跟随系统", "Follow System"); put("simplified_chinese", "简体中文", "Simplified Chinese"); put("english", "English", "English");
        put("appearance_mode", "外观模式", "Appearance"); put("light_mode", "浅色模式", "Light Mode"); put("dark_mode", "深色模式", "Dark Mode"); put("temperature_unit", "温度单位", "Temperature Unit"); put("celsius", "摄氏度 °C", "Celsius °C"); put("fahrenheit", "华氏度 °F", "Fahrenheit °F");
        put("privacy_security", "隐私与安全", "Privacy & Security"); put("change_password", "修改密码", "Change Password"); put("privacy_24h", "24小时数据说明", "24-hour Data Notice"); put("privacy_policy", "隐私政策", "Privacy Policy"); put("user_agreement", "用户协议", "User Agreement"); put("account_sessions", "登录会话", "Sign-in Sessions"); put("delete_account", "注销账号", "Delete Account");
        put("about_app", "关于 APP", "About App"); put("current_version", "当前版本", "Current Version"); put("check_update", "检查更新", "Check for Updates"); put("latest_version", "已是最新版本", "You are up to date"); put("contact_support", "联系客服", "Contact Support"); put("software_license", "软件许可", "Software Licenses"); put("logout", "退出登录", "Sign Out");
        put("login", "登录", "Sign In"); put("register", "注册", "Register"); put("forgot_password", "找回密码", "Reset Password"); put("phone_password_login", "手机号密码登录", "Phone & Password");
        put("phone_hint", "手机号", "Phone Number"); put("password_hint", "密码（8–72位，含字母和数字）", "Password (8–72 chars, letters & numbers)"); put("sms_code", "短信验证码", "SMS Code");
        put("get_code", "获取验证码", "Get Code"); put("nickname_optional", "昵称（可选）", "Nickname (optional)"); put("set_password", "设置密码（8–72位，含字母和数字）", "Set Password (8–72 chars)");
        put("new_password", "新密码（8–72位，含字母和数字）", "New Password (8–72 chars)"); put("agree_terms", "我已阅读用户协议、隐私政策及设备运行数据默认保存24小时的说明", "I have read the User Agreement, Privacy Policy, and 24-hour device data notice");
        put("register_login", "注册并登录", "Register & Sign In"); put("reset_password", "重置密码", "Reset Password"); put("local_connect", "无需登录 · 连接设备", "Connect Device Without Sign-in");
        put("local_connect_hint", "连接蓝牙后会自动建立云端使用会话并同步运行数据；登录仅用于记录使用者和账号服务。", "Connecting BLE automatically starts a cloud usage session and syncs device data; sign-in only records the user and enables account services.");
        put("privacy_title", "设备运行数据与24小时保存说明", "Device Data & 24-hour Retention Notice");
        put("privacy_text", "连接示例微型储能站后，APP 会通过蓝牙读取设备电量、电压、电流、功率、温度、电芯及充放电状态，并按 UID 自动同步至云端。平台不建立设备归属或绑定关系；如已登录，账号仅作为本次使用会话的可选记录。设备运行数据默认保存24小时。", "After connecting an Acme micro energy station, the app reads battery, voltage, current, power, temperature, cell and charge/discharge status over BLE and automatically syncs them to the cloud by UID. The platform does not create device ownership or binding; when signed in, the account is optional usage-session metadata. Operation data is retained for 24 hours by default.");
        put("not_now", "暂不使用", "Not Now"); put("agree_continue", "我已知晓", "I Understand"); put("service_notice", "服务提示", "Service Notice");
        put("app_disabled", "APP 服务暂未开放", "APP service is unavailable"); put("maintenance", "系统维护中，请稍后再试", "Service maintenance in progress");
        put("loading_service", "正在加载安全服务…", "Loading secure services…"); put("offline_cache", "网络不可用，使用本地配置", "Offline; using cached settings"); put("update_available", "发现新版本", "Update Available");
        put("update_required", "需要更新", "Update Required"); put("update_now", "立即更新", "Update Now"); put("later", "稍后", "Later"); put("download_update", "正在下载更新", "Downloading update");
        put("update_failed", "更新失败", "Update Failed"); put("retry", "重试", "Retry"); put("exit", "退出", "Exit");
        put("copied", "已复制", "Copied"); put("saved_local_retry", "数据已保存在本机，联网后自动同步。", "Data is saved locally and will sync when online."); put("device_data_error", "设备数据格式异常，请重新连接蓝牙", "Device data format error. Reconnect BLE."); put("local_cache_error", "本地缓存异常，实时显示不受影响", "Local cache error; live display remains available"); put("scheduler_error", "后台同步任务创建失败，实时显示不受影响", "Background sync scheduling failed; live display remains available"); put("cloud_sync_error", "云端同步失败，本地数据已保留", "Cloud sync failed; local data is retained");
        put("back", "返回", "Back"); put("loading", "加载中…", "Loading…"); put("cancel", "取消", "Cancel"); put("confirm", "确认", "Confirm"); put("operation_failed", "操作失败", "Operation failed");
        // ble_devices_count carries a %d placeholder in both languages. t returns the raw pattern,
        // so the caller must pass it to String.format with the count.
        put("ble_scan_title", "BLE 设备扫描", "BLE Device Scan"); put("ble_scanning", "正在搜索附近设备…", "Searching for nearby devices…"); put("ble_devices_count", "附近设备 %d 台 · XM-000 优先", "%d nearby devices · XM-000 first"); put("ble_target_found", "已找到 XM-000，扫描已停止", "XM-000 found. Scanning stopped"); put("stop_scan", "停止扫描", "Stop Scan"); put("refresh", "刷新", "Refresh"); put("connect", "连接", "Connect"); put("ble_empty", "尚未发现设备，请确保 XM-000 已上电并靠近手机。", "No device found. Make sure XM-000 is powered on and near the phone.");
        put("change_password_hint", "修改密码后，其他登录会话将自动退出。", "Other sign-in sessions will be signed out after the password changes.");
        put("current_password", "当前密码", "Current Password"); put("save_password", "保存新密码", "Save New Password"); put("password_changed", "密码已修改", "Password changed"); put("sessions_hint", "查看当前账号最近的登录会话，并可退出其他设备。", "Review recent sign-in sessions and sign out other devices."); put("no_sessions", "暂无登录会话", "No sign-in sessions");
        put("sign_out_other_sessions", "退出其他登录会话", "Sign Out Other Sessions"); put("revoke_sessions_confirm", "确认退出除本机以外的所有登录会话？", "Sign out all sessions except this device?"); put("sessions_revoked", "其他登录会话已退出", "Other sessions signed out");
        put("delete_account_hint", "注销账号需要短信验证。账号会话将按隐私政策处理，UID 使用数据保持完整。", "Account deletion requires SMS verification. Account sessions follow the privacy policy; UID usage data remains intact.");
        put("delete_account_confirm", "注销后将退出所有账号登录；UID 使用数据不会因此中断或删除。确认继续？", "This signs out all account sessions; UID usage data is neither interrupted nor deleted. Continue?");
        put("account_deleted", "账号已注销", "Account deleted"); put("code_sent", "验证码已发送", "Verification code sent"); put("minutes", "分钟", "min"); put("hours", "小时", "h"); put("years", "年", "years"); put("times", "次", "cycles"); put("items", "条", "items");
    }

    /**
     * Holds only static members, so no instance is ever created.
     */
    private I18n() {}

    /**
     * Writes the key into both maps in one step; this is what keeps the Chinese and English key
     * sets identical.
     */
    private static void put(String key, String zh, String en) {
        zhStrings.put(key, zh);
        enStrings.put(key, en);
    }

    /**
     * Resolves the saved preference on every call. For example, saved "system" with a default
     * locale language of "zh" (any case) gives zh-CN, and with "ja" gives en-US. Saved "en-US"
     * gives en-US. Anything else, including "zh-CN" or an unexpected stored string, gives zh-CN.
     */
    public static String language() {
        String selected = SecurePrefs.getString("language", SYSTEM);
        // Only the language part of the default locale is checked, so every Chinese region maps to
        // zh-CN, and every non-Chinese locale maps to English.
        if (SYSTEM.equals(selected)) return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? ZH : EN;
        if (EN.equals(selected)) return EN;
        return ZH;
    }

    /**
     * Reads preferences through language() each time, so frequent callers such as t repeat that
     * lookup on every call.
     */
    public static boolean english() { return EN.equals(language()); }

    /**
     * Feeds String.format in temperature. Both locales use "." as the decimal separator, so the
     * digits come out the same in either language.
     */
    public static Locale locale() { return english() ? Locale.US : Locale.SIMPLIFIED_CHINESE; }

    /**
     * Looks up the key in the map for the current language. An unknown key comes back unchanged,
     * for example t("foo") returns "foo". A null key returns null, because HashMap.get(null) finds
     * no entry here.
     */
    public static String t(String key) {
        Map<String, String> dictionary = english() ? enStrings : zhStrings;
        String value = dictionary.get(key);
        return value == null ? key : value;
    }

    /**
     * Accepts only the three known codes and stores SYSTEM otherwise. For example,
     * setLanguage("fr") or setLanguage(null) stores "system", since constant.equals(null) is
     * false. The stored value therefore always matches a case in language().
     */
    public static void setLanguage(String code) {
        String normalized = SYSTEM.equals(code) || ZH.equals(code) || EN.equals(code) ? code : SYSTEM;
        SecurePrefs.putString("language", normalized);
    }

    /**
     * Returns the stored value, or "C" when nothing is saved. setTemperatureUnit only ever writes
     * "C" or "F".
     */
    public static String temperatureUnit() {
        return SecurePrefs.getString("temperature_unit", "C");
    }

    /**
     * Case-insensitive check: "f" or "F" stores "F", and any other input, including null, stores
     * "C".
     */
    public static void setTemperatureUnit(String unit) {
        SecurePrefs.putString("temperature_unit", "F".equalsIgnoreCase(unit) ? "F" : "C");
    }

    /**
     * Takes a Celsius reading and formats it in the saved unit with two decimals. A null reading
     * returns the localized "not reported" text instead of a number.
     */
    public static String temperature(Double celsius) {
        if (celsius == null) return t("not_reported");
        if ("F".equalsIgnoreCase(temperatureUnit())) {
            // Standard Celsius-to-Fahrenheit conversion. For example, 36.5 × 9 / 5 = 65.7, plus 32
            // gives 97.7, formatted as "97.70°F".
            double value = celsius * 9.0 / 5.0 + 32.0;
            return String.format(locale(), "%.2f°F", value);
        }
        // Celsius values are formatted as given, for example 25.0 becomes "25.00°C".
        return String.format(locale(), "%.2f°C", celsius);
    }

    /**
     * Always shows minutes with one decimal and never converts to hours. For example, 12.34
     * becomes "12.3 min" in English or "12.3分钟" in Chinese. It uses a fixed Locale per branch
     * rather than locale(), which gives the same result.
     */
    public static String durationMinutes(double minutes) {
        if (english()) return String.format(Locale.US, "%.1f min", minutes);
        return String.format(Locale.SIMPLIFIED_CHINESE, "%.1f分钟", minutes);
    }


    /**
     * Reformats a server timestamp of the form "yyyy-MM-dd HH:mm:ss" for display. English output
     * reads like "MMM d, yyyy, h:mm a", and Chinese output drops the seconds. Blank or null input
     * shows the "cloud data unavailable" text.
     */
    public static String dateTime(String value) {
        if (value == null || value.trim().isEmpty()) return t("cloud_data_unavailable");
        try {
            // Fresh formatter instances on each call, because SimpleDateFormat keeps mutable state
            // and must not be shared across threads. Parsing and formatting both use the JVM
            // default time zone, so the displayed clock time equals the input clock time. Parsing
            // is lenient by default, so out-of-range fields roll over instead of failing.
            // DateFormat.parse(String) also stops at the end of the pattern and ignores trailing
            // text.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date parsed = input.parse(value.trim());
            if (parsed != null) {
                SimpleDateFormat output = english()
                    ? new SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US)
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.SIMPLIFIED_CHINESE);
                return output.format(parsed);
            }
        } catch (Exception ignored) {
        }
        // Any parse failure falls through to here and returns the input exactly as received,
        // without trimming, so the user sees raw text rather than an error.
        return value;
    }

    /**
     * Masks 11-character values by keeping the first 3 and last 4 characters, for example
     * "12345678901" becomes "123****8901". The input is trimmed first. Null yields an empty
     * string, and any other length is returned trimmed but unmasked. No digit check is made, so
     * any 11-character string is masked the same way.
     */
    public static String phoneMask(String phone) {
        if (phone == null) return "";
        String v = phone.trim();
        if (v.length() != 11) return v;
        return v.substring(0, 3) + "****" + v.substring(7);
    }
}
