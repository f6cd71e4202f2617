/*
 * Turns one device snapshot and product profile into display strings for a charge or runtime
 * estimate. A call returns early if DC/XT is working. Otherwise it derives a direction mode from
 * the three USB port statuses, falling back to SYS_STATUS, and smooths USB power across calls for
 * charge and discharge. Only then does it check rated energy and SOC before filling in text for
 * that mode. The smoothing state lives in the instance and calls are synchronized, so each
 * estimator follows one sequence of readings.
 */
package com.garrevel.cnative.core.util;

import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.model.DeviceSnapshot;
import com.garrevel.cnative.core.model.ProductProfile;

import java.util.Map;

/**
 * Runtime/full-charge estimator. It keeps a smoothed positive USB-power value between calls
 * instead of recomputing the estimate from each raw reading.
 */
public final class RuntimeEstimator {
    public static final double CHARGE_EFFICIENCY = 0.90;
    public static final double CHARGE_TAPER_FACTOR = 1.15;
    public static final double MIN_POWER_W = 1.0;

    /**
     * The previous call's mode; when the direction changes, smoothing restarts.
     */
    private String smoothMode = "";
    /**
     * Smoothed USB power in watts; it is zero whenever the last mode was neither charge nor
     * discharge.
     */
    private double smoothPower = 0;

    public synchronized Result calculate(DeviceSnapshot snapshot, ProductProfile profile) {
        Map<String, String> data = snapshot.copyFields();
        // Missing rated energy becomes 0 and missing SOC becomes NaN, and each is caught by its
        // own check further down; negative power readings are clamped to 0.
        double rated = num(profile.get("rated_energy"), 0);
        double soc = num(data.get("SOC"), Double.NaN);
        double usbPower = Math.max(0, num(data.get("USBW"), 0));
        double xtPower = Math.max(0, num(data.get("XTW"), 0));
        Result result = base();

        if (StatusMaps.xtWorking(data)) {
            // Smoothing is reset here because this path returns before the update below, so the
            // next USB reading starts from its raw value.
            smoothMode = "active_unknown";
            smoothPower = 0;
            result.mode = "active_unknown";
            result.state = I18n.t("working");
            result.badge = I18n.t("direction_unknown");
            result.title = I18n.t("estimate_time");
            result.time = I18n.t("cannot_estimate");
            result.powerText = xtPower >= MIN_POWER_W
                    ? String.format(I18n.locale(), "%.1fW · %s", xtPower, I18n.t("direction_unknown"))
                    : I18n.t("direction_unknown");
            result.hint = I18n.english()
                    ? "DC/XT is working, but the hardware does not report its energy direction. No charge or runtime estimate is shown."
                    : "DC/XT 正在工作，但硬件未上报能量方向；不显示充电或续航方向估算。";
            return result;
        }

        String[] usbPorts = {"USB-C1", "USB-C2", "USB-A"};
        boolean charging = false;
        boolean discharging = false;
        for (String port : usbPorts) {
            // Port status 1 means charging, 2 discharging and 3 both; fractional values are
            // truncated, so 1.9 counts as 1.
            int status = (int) num(data.get(port), 0);
            charging = charging || status == 1 || status == 3;
            discharging = discharging || status == 2 || status == 3;
        }

        String mode;
        // A single direction still needs at least MIN_POWER_W; for example, charging at 0.6W falls
        // through to SYS_STATUS and, failing that, to idle.
        if (charging && !discharging && usbPower >= MIN_POWER_W) mode = "charge";
        else if (discharging && !charging && usbPower >= MIN_POWER_W) mode = "discharge";
        else if (charging && discharging) {
            mode = "balanced";
            usbPower = 0;
        } else {
            // When no clear port direction exists, the system status is read with the same codes,
            // again only at 1W or more.
            int system = (int) num(data.get("SYS_STATUS"), 0);
            if (system == 1 && usbPower >= MIN_POWER_W) mode = "charge";
            else if (system == 2 && usbPower >= MIN_POWER_W) mode = "discharge";
            else if (system == 3 && usbPower >= MIN_POWER_W) mode = "balanced";
            else {
                mode = "idle";
                usbPower = 0;
            }
        }

        if ("charge".equals(mode) || "discharge".equals(mode)) {
            // For example, a smoothed 10W and a new 20W reading give 10*0.7 + 20*0.3 = 13W; a mode
            // change or empty history starts again from the raw reading.
            if (!mode.equals(smoothMode) || smoothPower <= 0) smoothPower = usbPower;
            else smoothPower = smoothPower * 0.7 + usbPower * 0.3;
            smoothMode = mode;
        } else {
            smoothMode = mode;
            smoothPower = 0;
        }
        // For balanced and idle this is always 0, even when SYS_STATUS 3 left usbPower set, so
        // their power text is "—".
        double power = smoothPower;
        result.mode = mode;

        // Smoothing has already been updated, so readings keep shaping the average even while
        // rated energy or SOC is missing.
        if (!(rated > 0)) {
            result.hint = I18n.english()
                    ? "Rated energy is not configured in the cloud product profile."
                    : "后台尚未配置有效的额定能量。";
            return result;
        }
        if (!Double.isFinite(soc)) {
            result.hint = I18n.english() ? "Waiting for device SOC data." : "等待设备上报 SOC 数据。";
            return result;
        }

        // SOC is clamped to 0..100, so a reported 104 is treated as 100.
        soc = Math.max(0, Math.min(100, soc));
        if ("charge".equals(mode)) {
            result.state = I18n.t("charging");
            result.badge = I18n.english() ? "Full-charge estimate" : "充满预测";
            result.title = I18n.t("estimate_full");
            // For example, rated 100Wh at 50% leaves 50Wh; at 20W the estimate is 50 / 20 / 0.9 *
            // 1.15 ≈ 3.19 h, shown as about 3 h 12 min.
            double remainingEnergy = Math.max(0, rated * (100 - soc) / 100d);
            result.energyLabel = I18n.t("remaining_charge_energy");
            result.energyText = String.format(I18n.locale(), "%.1fWh", remainingEnergy);
            // Near full, more than 5W still flowing is reported as the constant-voltage stage
            // instead of a time.
            if (soc >= 99.5 && power > 5.0) {
                result.time = I18n.t("constant_voltage");
                result.hint = I18n.english()
                        ? "SOC is near full while charging power remains significant."
                        : "SOC 已接近满电，但仍有明显充电功率；当前可能处于恒压补能阶段。";
            } else if (soc >= 99.5) {
                result.time = I18n.t("fully_charged");
                result.hint = I18n.english()
                        ? "SOC is near 100% and charging power is low."
                        : "SOC 已接近 100%，且充电功率已降至较低水平。";
            } else if (power < MIN_POWER_W) {
                result.hint = I18n.english()
                        ? "Charging power is too low for a stable estimate." : "当前充电功率过低，暂无法稳定估算。";
            } else {
                double hours = (remainingEnergy / power / CHARGE_EFFICIENCY) * CHARGE_TAPER_FACTOR;
                result.time = timeText(hours);
                result.hint = I18n.english()
                        ? "Estimated from smoothed USB charging power, 90% efficiency and taper correction."
                        : "按平滑 USB 充电功率、90% 效率及充电后段降功率修正估算。";
            }
        } else if ("discharge".equals(mode)) {
            result.state = I18n.t("discharging");
            result.badge = I18n.t("runtime_prediction");
            result.title = I18n.t("estimate_remaining");
            // For example, rated 100Wh at 40% gives 40Wh; at 16W output that lasts 2.5 h, shown as
            // about 2 h 30 min.
            double remainingEnergy = Math.max(0, rated * soc / 100d);
            result.energyLabel = I18n.t("usable_energy");
            result.energyText = String.format(I18n.locale(), "%.1fWh", remainingEnergy);
            if (soc <= 0.1) {
                result.time = I18n.t("battery_near_empty");
                result.hint = I18n.english() ? "SOC is close to 0%." : "当前 SOC 已接近 0%。";
            } else if (power < MIN_POWER_W) {
                result.hint = I18n.english()
                        ? "Discharge power is too low for a stable estimate." : "当前放电功率过低，暂无法稳定估算。";
            } else {
                result.time = timeText(remainingEnergy / power);
                result.hint = I18n.english()
                        ? "Estimated from usable energy and smoothed USB output power."
                        : "按当前可用能量与平滑 USB 输出功率估算。";
            }
        } else if ("balanced".equals(mode)) {
            result.state = I18n.t("charge_discharge");
            result.badge = I18n.english() ? "Power balanced" : "功率平衡";
            result.hint = I18n.t("power_balanced");
        } else {
            result.hint = I18n.english()
                    ? "An estimate appears when a directional USB port starts working." : "具有方向状态的 USB 端口开始工作后自动生成预测。";
        }
        result.powerText = power >= MIN_POWER_W ? String.format(I18n.locale(), "%.1fW", power) : "—";
        return result;
    }

    private static Result base() {
        Result result = new Result();
        result.state = I18n.t("idle");
        result.badge = I18n.t("runtime_prediction");
        result.title = I18n.t("estimate_time");
        result.time = I18n.t("cannot_estimate");
        result.hint = I18n.english()
                ? "Rated energy, SOC and directional USB power are required."
                : "需要额定能量、SOC 和具有方向状态的 USB 功率。";
        result.powerText = "—";
        result.energyLabel = I18n.t("reference_energy");
        result.energyText = "—";
        return result;
    }

    private static double num(Object value, double fallback) {
        Double parsed = Formatters.number(value);
        return parsed == null ? fallback : parsed;
    }

    private static String timeText(double rawHours) {
        // Non-finite or non-positive hours give the cannot-estimate text.
        if (!Double.isFinite(rawHours) || rawHours <= 0) return I18n.t("cannot_estimate");
        // Rounds to whole minutes with a floor of one, so 0.005 h (0.3 min) shows as 1 min; 75
        // minutes shows as 1 h 15 min, and exact hours leave out the minutes.
        int totalMinutes = Math.max(1, (int) Math.round(rawHours * 60));
        if (I18n.english()) {
            if (totalMinutes < 60) return "About " + totalMinutes + " min";
            return "About " + (totalMinutes / 60) + " h" + (totalMinutes % 60 > 0 ? " " + (totalMinutes % 60) + " min" : "");
        }
        if (totalMinutes < 60) return "约 " + totalMinutes + " 分钟";
        return "约 " + (totalMinutes / 60) + " 小时" + (totalMinutes % 60 > 0 ? " " + (totalMinutes % 60) + " 分钟" : "");
    }

    /**
     * A plain holder of display strings; base() fills every field except mode, which starts as
     * "idle".
     */
    public static final class Result {
        public String mode = "idle";
        public String state;
        public String badge;
        public String title;
        public String time;
        public String powerText;
        public String hint;
        public String energyLabel;
        public String energyText;
    }
}
