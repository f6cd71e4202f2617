/*
 * Builds a single-choice list dialog from a label array. The row whose index equals checked is
 * shown bold in the accent colour with a tick; a checked value outside the array marks no row. The
 * listener is called only from a row click, which first dismisses the dialog and then passes that
 * row's index.
 */
package com.garrevel.cnative.ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One row per label with the checked one marked; a tap closes it and reports the index. */
public final class ThemedChoiceDialog extends Dialog {
    public interface Listener {
        void onChoice(int index);
    }

    public ThemedChoiceDialog(Context context, String title, String[] labels, int checked, Listener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = H5Ui.column(context);
        int padding = H5Ui.dp(context, 18);
        root.setPadding(padding, padding, padding, H5Ui.dp(context, 10));
        TextView heading = H5Ui.title(context, title);
        heading.setPadding(0, 0, 0, H5Ui.dp(context, 8));
        root.addView(heading);
        for (int index = 0; index < labels.length; index++) {
            boolean selected = index == checked;
            LinearLayout row = H5Ui.row(context);
            row.setPadding(H5Ui.dp(context, 4), H5Ui.dp(context, 12), H5Ui.dp(context, 4), H5Ui.dp(context, 12));
            TextView label = H5Ui.text(context, labels[index], 14f, selected ? H5Ui.CYAN : H5Ui.TEXT);
            label.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (selected) row.addView(H5Ui.text(context, "✓", 14f, H5Ui.CYAN));
            // A final copy of the loop index for the lambda to capture.
            final int choice = index;
            row.setOnClickListener(v -> {
                dismiss();
                listener.onChoice(choice);
            });
            // Dividers go only between rows, with none above the first.
            if (index > 0) root.addView(H5Ui.divider(context));
            root.addView(row);
        }
        setContentView(root);
        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(H5Ui.dialogBackground(context));
    }
}
