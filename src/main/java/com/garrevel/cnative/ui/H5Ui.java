/*
 * Builds styled LinearLayouts, TextViews and drawables from the colour statics and dp sizes. Each
 * builder reads the colour fields when it is called, so views made after applyTheme get the new
 * palette while views already built keep theirs. dp converts density-independent units to pixels
 * for the given context, and compact picks the smaller text sizes used by sectionHead and metric.
 */
package com.garrevel.cnative.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Colour tokens and the small view builders every native screen uses. The tokens are plain
 * statics, switched between the dark and the light palette by applyTheme.
 */
public final class H5Ui {
    /**
     * Every value applyTheme assigns is a full-alpha ARGB int; all thirteen are always set
     * together.
     */
    public static int BG, NAV, CARD, CARD_2, INPUT, LINE, TEXT, SUB, MUTED, CYAN, OK, WARN, DANGER;
    /**
     * Remembers the last palette applied, for isDark and pageBackground.
     */
    private static boolean dark;

    static {
        // Runs on first use of the class, so the dark palette is in place before any builder reads
        // a colour.
        applyTheme(true);
    }

    private H5Ui() {
    }

    /**
     * Call this before building views, since views that already exist keep the colours they were
     * given.
     */
    public static void applyTheme(boolean darkTheme) {
        dark = darkTheme;
        if (darkTheme) {
            BG = 0xFF0B1220; NAV = 0xFF0F172A; CARD = 0xFF131E31; CARD_2 = 0xFF182539; INPUT = 0xFF0F1A2C;
            LINE = 0xFF26364D; TEXT = 0xFFE8EEF7; SUB = 0xFFA3B3C8; MUTED = 0xFF8092A8;
            CYAN = 0xFF38BDF8; OK = 0xFF34D399; WARN = 0xFFFBBF24; DANGER = 0xFFF87171;
        } else {
            BG = 0xFFF3F6FA; NAV = 0xFFFFFFFF; CARD = 0xFFFFFFFF; CARD_2 = 0xFFEAF0F7; INPUT = 0xFFF7F9FC;
            LINE = 0xFFD5DEE9; TEXT = 0xFF0F172A; SUB = 0xFF475569; MUTED = 0xFF5F6E82;
            CYAN = 0xFF0369A1; OK = 0xFF047857; WARN = 0xFFB45309; DANGER = 0xFFB91C1C;
        }
    }

    public static boolean isDark() {
        return dark;
    }

    public static int dp(Context context, float value) {
        // Rounds to the nearest pixel, e.g. 18dp at density 2.75 is 49.5, which rounds to 50px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Narrow screens, under 360dp wide, get the smaller text sizes. */
    public static boolean compact(Context context) {
        // screenWidthDp comes from the current configuration, so the answer can change after
        // rotation or a resize.
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Every text built here gets 10% extra line height.
        view.setLineSpacing(0f, 1.1f);
        return view;
    }

    public static TextView title(Context context, String value) {
        TextView view = text(context, value, 15.5f, TEXT);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public static TextView navItem(Context context, String value) {
        TextView view = text(context, value, 12f, MUTED);
        view.setGravity(Gravity.CENTER);
        // Keeps a long label to one line, ending it with an ellipsis.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public static TextView chip(Context context, String value, int color) {
        TextView view = text(context, value, 11.5f, color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        // A 999dp radius is far larger than the chip's height, so the ends round into a full pill.
        view.setBackground(bg(CARD_2, dp(context, 999), LINE));
        return view;
    }

    /** A page heading with its small note underneath. */
    public static LinearLayout sectionHead(Context context, String title, String note) {
        LinearLayout head = column(context);
        head.setPadding(dp(context, 2), dp(context, 14), dp(context, 2), dp(context, 8));
        TextView heading = text(context, title, compact(context) ? 21f : 23f, TEXT);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        head.addView(heading);
        head.addView(text(context, note, 11.5f, MUTED));
        return head;
    }

    public static LinearLayout card(Context context, int paddingDp) {
        LinearLayout card = column(context);
        int padding = dp(context, paddingDp);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(bg(CARD, dp(context, 18), LINE));
        return card;
    }

    public static View divider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        line.setLayoutParams(
                new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(context, 1) / 2)));
        return line;
    }

    /** Caption at child 0; the value TextView is child 1 and the cell's tag. */
    public static LinearLayout metric(Context context, String label, String value) {
        LinearLayout cell = column(context);
        cell.setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
        // A stroke of 0 tells bg to draw no border.
        cell.setBackground(bg(CARD_2, dp(context, 12), 0));
        cell.addView(text(context, label, 11f, SUB));
        // The value is 14.5sp on narrow screens and 16sp otherwise, bold, with 3dp above it.
        TextView valueView = text(context, value, compact(context) ? 14.5f : 16f, TEXT);
        valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        valueView.setPadding(0, dp(context, 3), 0, 0);
        cell.addView(valueView);
        cell.setTag(valueView);
        return cell;
    }

    /** Label at child 0, value at child 1. */
    public static LinearLayout infoRow(Context context, String label, String value) {
        LinearLayout row = row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(context, 10), 0, dp(context, 10));
        row.addView(text(context, label, 13f, SUB),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView valueView = text(context, value, 13f, TEXT);
        valueView.setGravity(Gravity.END);
        // The value can be selected and copied. Its weight of 1.2 against the label's 1 gives it
        // about 55% of the width left after its 10dp margin.
        valueView.setTextIsSelectable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.2f);
        params.setMargins(dp(context, 10), 0, 0, 0);
        row.addView(valueView, params);
        return row;
    }

    /**
     * A rounded fill with a 1dp stroke; a stroke of 0 draws none. The drawable fades while its view
     * is disabled, so a disabled button looks it.
     */
    public static GradientDrawable bg(int fill, int radiusPx, int stroke) {
        // The subclass reports itself as stateful, so its view passes in drawable state changes
        // and onStateChange runs.
        GradientDrawable drawable = new GradientDrawable() {
            @Override public boolean isStateful() {
                return true;
            }

            @Override protected boolean onStateChange(int[] state) {
                super.onStateChange(state);
                boolean enabled = false;
                // Looks for state_enabled in the array; if it is absent the view is disabled, e.g.
                // after setEnabled(false) the drawable drops to alpha 90 of 255.
                for (int item : state) enabled |= item == android.R.attr.state_enabled;
                setAlpha(enabled ? 255 : 90);
                // Returning true tells the view the drawable changed and must be redrawn.
                return true;
            }
        };
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        // The stroke width is the system density rounded and at least 1px, which is about 1dp;
        // Resources.getSystem is used because no context is passed in.
        if (stroke != 0) drawable.setStroke(Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density)), stroke);
        return drawable;
    }

    public static GradientDrawable gradient(int radiusPx, int from, int to) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{from, to});
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    public static GradientDrawable pageBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{dark ? 0xFF10203A : 0xFFE4EEF9, BG});
    }

    public static GradientDrawable dialogBackground(Context context) {
        // Each dialog in this package uses this as its window background: the card fill, 20dp
        // corners and a border in the line colour.
        return bg(CARD, dp(context, 20), LINE);
    }
}
