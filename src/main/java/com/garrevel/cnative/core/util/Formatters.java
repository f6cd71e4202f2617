/*
 * Turns numbers or loosely formatted text into doubles and then into display strings, using a
 * caller-supplied or localized fallback when no number can be found.
 */
package com.garrevel.cnative.core.util;

import com.garrevel.cnative.core.i18n.I18n;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Formatters {
    private static final Pattern NUMBER =
            Pattern.compile("[-+]?\\d+(?:\\.\\d+)?");

    private Formatters() {
    }

    /**
     * Number instances convert directly; otherwise the first signed decimal in the trimmed text is
     * used, so "12.5Wh" gives 12.5, ".5" gives 5 and "abc" gives null.
     */
    public static Double number(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        Matcher matcher = NUMBER.matcher(String.valueOf(value).trim());
        if (!matcher.find()) return null;
        try {
            return Double.parseDouble(matcher.group());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String decimal(Object value, int places, String fallback) {
        Double number = number(value);
        if (number == null) return fallback;
        // places 2 builds the pattern "0.00", so 3.14159 becomes "3.14"; zero or negative places
        // give a whole number.
        StringBuilder pattern = new StringBuilder("0");
        if (places > 0) {
            pattern.append('.');
            for (int i = 0; i < places; i++) pattern.append('0');
        }
        return new DecimalFormat(pattern.toString()).format(number);
    }

    public static String durationFromSeconds(Object value) {
        Double seconds = number(value);
        if (seconds == null) return I18n.t("not_reported");
        // Negative seconds are clamped to zero and the value is passed on as minutes, so 90
        // seconds becomes 1.5.
        return I18n.durationMinutes(Math.max(0d, seconds) / 60d);
    }

    public static String nonEmpty(Object value, String fallback) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    public static double ratedWh(String rawEnergy) {
        Double value = number(rawEnergy);
        // Missing or unparseable energy yields 0 rather than null.
        return value == null ? 0 : value;
    }
}
