/*
 * Turns raw telemetry values into localized status labels, protocol names and ARGB colors for
 * display. Each value is read through Formatters.number and cut to an int, and anything it cannot
 * read counts as 0. Status codes 1, 2 and 3 mean charging, discharging and both, and any other
 * code means idle or not working. The USB helpers scan the keys USB-C1, USB-C2 and USB-A, and the
 * XT helpers check the XTW and XTA readings. The wholeDevice and wholeDeviceColor pair choose
 * between XT, USB and SYS_STATUS in the same order, so a label and its color always come from the
 * same branch.
 */
package com.garrevel.cnative.core.util;

import com.garrevel.cnative.core.i18n.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StatusMaps {
    private StatusMaps() {}

    /**
     * intValue truncates, so a reading of 2.7 becomes code 2, and a null parse becomes 0, which
     * falls to the default case.
     */
    public static int systemCode(Object raw) {
        Double value = Formatters.number(raw);
        return value == null ? 0 : value.intValue();
    }

    public static String system(Object raw) {
        return I18n.t(switch (systemCode(raw)) {
            case 1 -> "charging";
            case 2 -> "discharging";
            case 3 -> "charge_discharge";
            default -> "idle";
        });
    }

    /**
     * Uses the same case split as system(), so a label and its color stay paired for each code.
     */
    public static int systemColor(Object raw) {
        return switch (systemCode(raw)) {
            case 1 -> 0xFF29B978;
            case 2 -> 0xFFE9A11A;
            case 3 -> 0xFF17965F;
            default -> 0xFF81998D;
        };
    }

    /**
     * The number is kept as a Double so that null can go straight to "None" before truncating.
     * Codes outside 1 to 12 also give "None".
     */
    public static String protocol(Object raw) {
        Double value = Formatters.number(raw);
        if (value == null) return "None";
        return switch (value.intValue()) {
            case 1 -> "QC2";
            case 2 -> "QC3";
            case 3 -> "QC3+";
            case 4 -> "FCP";
            case 5 -> "SCP";
            case 6 -> "PD FIX";
            case 7 -> "PD PPS";
            case 8 -> "PE 1.1";
            case 9 -> "PE 2.0";
            case 10 -> "SFCP";
            case 11 -> "AFC";
            case 12 -> "UFCS";
            default -> "None";
        };
    }

    /**
     * Uses the same codes as system(), but an inactive port reads "not_working" rather than
     * "idle".
     */
    public static String port(Object raw) {
        return I18n.t(switch (state(raw)) {
            case 1 -> "charging";
            case 2 -> "discharging";
            case 3 -> "charge_discharge";
            default -> "not_working";
        });
    }

    /**
     * Ports are checked in the fixed order C1, C2, A. A single active port shows its full key
     * name, and several are joined with a slash, so C1 and A give "C1/A".
     */
    public static String compactUsbPorts(Map<String, String> metrics) {
        List<String> active = new ArrayList<>();
        if (active(metrics.get("USB-C1"))) active.add("C1");
        if (active(metrics.get("USB-C2"))) active.add("C2");
        if (active(metrics.get("USB-A"))) active.add("A");
        if (active.isEmpty()) return I18n.t("not_working");
        if (active.size() == 1) {
            return switch (active.get(0)) {
                case "C1" -> "USB-C1";
                case "C2" -> "USB-C2";
                default -> "USB-A";
            };
        }
        return String.join("/", active);
    }

    /**
     * Counts the active ports by state, then decides. With no active port it returns idle. With
     * one port it returns that port's own state. Any port in state 3, or a charging port alongside
     * a discharging one, gives multi_port. If all active ports share one direction, that direction
     * is returned. For example, C1=1 and A=2 count as charge 1 and discharge 1, which gives
     * multi_port.
     */
    public static String aggregateUsbState(Map<String, String> metrics) {
        String[] names = {"USB-C1", "USB-C2", "USB-A"};
        int active = 0;
        int charge = 0;
        int discharge = 0;
        int both = 0;
        for (String name : names) {
            int state = state(metrics.get(name));
            if (state == 0) continue;
            active++;
            if (state == 1) charge++;
            else if (state == 2) discharge++;
            else if (state == 3) both++;
        }
        if (active == 0) return I18n.t("idle");
        if (active == 1 && both <= 0) return I18n.t(charge > 0 ? "charging" : "discharging");
        if (active == 1) return I18n.t("charge_discharge");
        if (both > 0 || (charge > 0 && discharge > 0)) return I18n.t("multi_port");
        if (charge == active) return I18n.t("charging");
        if (discharge == active) return I18n.t("discharging");
        return I18n.t("multi_port");
    }

    /**
     * Reuses the system colors. A single charging or discharging port gets the color for code 1 or
     * 2. Several active ports, or a single port in state 3, fall to the code 3 color.
     */
    public static int aggregateUsbColor(Map<String, String> metrics) {
        String[] names = {"USB-C1", "USB-C2", "USB-A"};
        int active = 0;
        int charge = 0;
        int discharge = 0;
        for (String name : names) {
            int state = state(metrics.get(name));
            if (state == 0) continue;
            active++;
            if (state == 1) charge++;
            else if (state == 2) discharge++;
        }
        if (active == 0) return 0xFF81998D;
        if (active == 1 && charge == 1) return 0xFF29B978;
        if (active == 1 && discharge == 1) return 0xFFE9A11A;
        return 0xFF17965F;
    }

    public static boolean usbWorking(Map<String, String> metrics) {
        String[] names = {"USB-C1", "USB-C2", "USB-A"};
        for (String name : names) {
            if (active(metrics.get(name))) return true;
        }
        return false;
    }

    /**
     * Since && binds tighter than ||, XT counts as working when the absolute power is above 0.05
     * or the absolute current is above 0.01. For example, 0.03 W with 0.02 A is working because of
     * the current alone.
     */
    public static boolean xtWorking(Map<String, String> metrics) {
        Double watts = Formatters.number(metrics.get("XTW"));
        Double amps = Formatters.number(metrics.get("XTA"));
        return watts != null && Math.abs(watts) > 0.05 || amps != null && Math.abs(amps) > 0.01;
    }

    public static String xtState(Map<String, String> metrics) {
        return I18n.t(xtWorking(metrics) ? "working" : "idle");
    }

    /**
     * XT activity takes priority. When both interfaces are active the result is a combined label,
     * and SYS_STATUS is only consulted when neither one is working.
     */
    public static String wholeDevice(Map<String, String> metrics) {
        boolean usb = usbWorking(metrics);
        boolean xt = xtWorking(metrics);
        if (usb && xt) return I18n.t("multi_interface_running");
        if (xt) return I18n.t("dc_xt_running");
        if (usb) return aggregateUsbState(metrics);
        return system(metrics.get("SYS_STATUS"));
    }

    public static int wholeDeviceColor(Map<String, String> metrics) {
        boolean usb = usbWorking(metrics);
        boolean xt = xtWorking(metrics);
        if (usb && xt) return 0xFF17965F;
        if (xt) return 0xFF29B978;
        if (usb) return aggregateUsbColor(metrics);
        return systemColor(metrics.get("SYS_STATUS"));
    }

    private static boolean active(Object raw) {
        return state(raw) != 0;
    }

    /**
     * Does the same parse and truncate as systemCode. Any non-zero value, negatives included,
     * counts as active.
     */
    private static int state(Object raw) {
        Double value = Formatters.number(raw);
        return value == null ? 0 : value.intValue();
    }
}
