/*
 * Builds a titled confirmation dialog with a message, a cancel button and a confirm button in the
 * danger colour, both made by BluetoothScanDialog's shared button helper. Cancel only dismisses;
 * confirm dismisses and then runs the given action.
 */
package com.garrevel.cnative.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevel.cnative.core.i18n.I18n;

/** Asks before an action; only the confirm button runs it. */
public final class DarkConfirmDialog extends Dialog {
    public DarkConfirmDialog(Context context, String title, String message, String confirmLabel, Runnable onConfirm) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = H5Ui.column(context);
        int padding = H5Ui.dp(context, 20);
        root.setPadding(padding, padding, padding, padding);
        root.addView(H5Ui.title(context, title));
        TextView body = H5Ui.text(context, message, 13f, H5Ui.SUB);
        body.setPadding(0, H5Ui.dp(context, 8), 0, H5Ui.dp(context, 16));
        root.addView(body);
        LinearLayout actions = H5Ui.row(context);
        Button cancel = BluetoothScanDialog.button(context, I18n.t("cancel"), H5Ui.SUB);
        cancel.setOnClickListener(v -> dismiss());
        Button confirm = BluetoothScanDialog.button(context, confirmLabel, H5Ui.DANGER);
        // Dismissing before running lets the action open another dialog or finish the activity
        // without this one still showing; with a null onConfirm, confirm acts like cancel.
        confirm.setOnClickListener(v -> {
            dismiss();
            if (onConfirm != null) onConfirm.run();
        });
        // Equal weights split the row in half, and the confirm button's 8dp left margin makes the
        // gap.
        actions.addView(cancel, new LinearLayout.LayoutParams(0, H5Ui.dp(context, 44), 1));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, H5Ui.dp(context, 44), 1);
        confirmParams.setMargins(H5Ui.dp(context, 8), 0, 0, 0);
        actions.addView(confirm, confirmParams);
        root.addView(actions);
        setContentView(root);
        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(H5Ui.dialogBackground(context));
    }
}
