/*
 * Shows a list of found Bluetooth devices. The constructor builds a fixed frame: a title, a status
 * line, a scrolling list and stop/refresh buttons. Each call to update rebuilds the list body from
 * the device list it is given. Every user action goes out through the Callback passed in, and the
 * dialog keeps no scan state of its own, so the caller drives scanning and calls update with fresh
 * results. The static button helper is shared with the other dialogs for their tinted, rounded
 * buttons.
 */
package com.garrevel.cnative.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrevel.cnative.core.ble.BleManager;
import com.garrevel.cnative.core.i18n.I18n;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Scan results in the order BleManager gives them, each with its own connect button. */
public final class BluetoothScanDialog extends Dialog {
    /**
     * Calls the dialog makes back to its owner: refresh and stop come from the two action buttons,
     * and connect comes from a device row's button with that row's item.
     */
    public interface Callback {
        void refresh();

        void connect(BleManager.DeviceItem item);

        void stop();
    }

    private final Callback callback;
    private final TextView status;
    private final LinearLayout list;

    public BluetoothScanDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = H5Ui.column(context);
        int padding = H5Ui.dp(context, 18);
        root.setPadding(padding, padding, padding, padding);
        root.addView(H5Ui.title(context, I18n.t("ble_scan_title")));
        // Kept as a field because update rewrites its text on every call.
        status = H5Ui.text(context, I18n.t("ble_scanning"), 12.5f, H5Ui.SUB);
        status.setPadding(0, H5Ui.dp(context, 6), 0, H5Ui.dp(context, 8));
        root.addView(status);
        list = H5Ui.column(context);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // The fixed 260dp height keeps the action row on screen however many devices are listed,
        // since the list scrolls inside it.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, H5Ui.dp(context, 260)));
        LinearLayout actions = H5Ui.row(context);
        Button stop = button(I18n.t("stop_scan"), H5Ui.WARN);
        stop.setOnClickListener(v -> callback.stop());
        Button refresh = button(I18n.t("refresh"), H5Ui.CYAN);
        refresh.setOnClickListener(v -> callback.refresh());
        // Both buttons have width 0 and weight 1, so they split the row equally; the refresh
        // button's 8dp left margin is the gap between them.
        actions.addView(stop, new LinearLayout.LayoutParams(0, H5Ui.dp(context, 44), 1));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(0, H5Ui.dp(context, 44), 1);
        refreshParams.setMargins(H5Ui.dp(context, 8), 0, 0, 0);
        actions.addView(refresh, refreshParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionParams.setMargins(0, H5Ui.dp(context, 12), 0, 0);
        root.addView(actions, actionParams);
        setContentView(root);
        Window window = getWindow();
        // getWindow can return null, hence the check; the rounded card background replaces the
        // window's default one.
        if (window != null) window.setBackgroundDrawable(H5Ui.dialogBackground(context));
        // Seeds the empty state, so the dialog never opens blank before the first scan result
        // arrives.
        update(Collections.emptyList());
    }

    /**
     * A lone XM-000 is what BleManager keeps once it has found the target and stopped scanning.
     */
    public void update(List<BleManager.DeviceItem> items) {
        // Rebuilding from scratch on each call means a device missing from the new list disappears
        // and rows never pile up.
        list.removeAllViews();
        // The target case needs exactly one item whose trimmed name matches case-insensitively, so
        // " xm-000 " counts, but two devices that include XM-000 fall through to the count
        // message.
        boolean target = items.size() == 1 && "XM-000".equalsIgnoreCase(items.get(0).name.trim());
        // Picks one of three texts: an empty list gives the scanning text, a lone target gives the
        // found text, and anything else fills the translated count pattern with the size using
        // Locale.ROOT, e.g. 3 for three devices.
        status.setText(items.isEmpty() ? I18n.t("ble_scanning")
                : target ? I18n.t("ble_target_found")
                : String.format(Locale.ROOT, I18n.t("ble_devices_count"), items.size()));
        if (items.isEmpty()) {
            TextView empty = H5Ui.text(getContext(), I18n.t("ble_empty"), 12.5f, H5Ui.MUTED);
            empty.setPadding(0, H5Ui.dp(getContext(), 12), 0, H5Ui.dp(getContext(), 12));
            list.addView(empty);
            return;
        }
        for (BleManager.DeviceItem item : items) {
            // The list was emptied above, so its child count is 0 only before the first row; this
            // puts a divider between rows but never above the first.
            if (list.getChildCount() > 0) list.addView(H5Ui.divider(getContext()));
            LinearLayout row = H5Ui.row(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, H5Ui.dp(getContext(), 8), 0, H5Ui.dp(getContext(), 8));
            LinearLayout texts = H5Ui.column(getContext());
            TextView name = H5Ui.text(getContext(), item.name, 14f, H5Ui.TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            texts.addView(name);
            // The second line reads, for an rssi of -62, "<address> · RSSI -62 dBm".
            texts.addView(H5Ui.text(getContext(), item.address + " · RSSI " + item.rssi + " dBm", 11.5f, H5Ui.SUB));
            // Width 0 with weight 1 gives the text column all the width left after the fixed 84dp
            // connect button.
            row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button connect = button(I18n.t("connect"), H5Ui.CYAN);
            // The lambda captures this loop's item, so each button connects its own device.
            connect.setOnClickListener(v -> callback.connect(item));
            row.addView(connect, new LinearLayout.LayoutParams(H5Ui.dp(getContext(), 84), H5Ui.dp(getContext(), 40)));
            list.addView(row);
        }
    }

    /**
     * Package-visible so the other dialogs reuse it. The background is the label colour at alpha
     * 30 of 255 for the fill and 80 for the stroke, giving a faint tint of the text colour.
     */
    static Button button(Context context, String label, int color) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(13);
        button.setTextColor(color);
        button.setBackground(H5Ui.bg(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)),
                H5Ui.dp(context, 14), Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))));
        return button;
    }

    /**
     * Shorthand that passes the dialog's own context.
     */
    private Button button(String label, int color) {
        return button(getContext(), label, color);
    }
}
