/*
 * Builds a sign-in screen entirely in code, with three tab-selected forms (login, register,
 * password reset) and a shortcut into local mode. onCreate reads the intent extras, build()
 * creates the fixed page once, and showMode() refills only the shared form container whenever a
 * tab is chosen. Each request runs on Threading.IO and comes back through Threading.main to touch
 * views. Login or register success either returns RESULT_OK or opens MainActivity, and then
 * finishes. build() must run before showMode(), because showMode clears the form and restyles the
 * tabs that build creates.
 */
package com.garrevel.cnative.feature.auth;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.garrevel.cnative.ui.H5Ui.*;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.theme.ThemeManager;
import com.garrevel.cnative.core.util.Threading;
import com.garrevel.cnative.feature.main.MainActivity;
import com.garrevel.cnative.ui.H5Ui;

public final class AuthActivity extends Activity {
    private AppApi api;
    private LinearLayout form;
    /**
     * Indexed by mode: 0 is login, 1 is register, 2 is reset; filled by build() and restyled by
     * showMode().
     */
    private final TextView[] tabs = new TextView[3];
    /**
     * Current tab index, kept in 0..2 by the clamp in onCreate and by the tab listeners.
     */
    private int mode = 0;
    /**
     * Set from the "return_to_main" extra; call() uses it to choose between setResult and
     * launching MainActivity.
     */
    private boolean returnToMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applySystemBars(this, false);
        api = new AppApi(this);
        returnToMain = getIntent().getBooleanExtra("return_to_main", false);
        // Clamps the requested tab into 0..2, e.g. an extra of 5 becomes 2 and -1 becomes 0, so
        // the tabs[] lookups in showMode stay in range.
        mode = Math.max(0, Math.min(2, getIntent().getIntExtra("mode", 0)));
        build();
        showMode(mode);
    }

    private void build() {
        LinearLayout page = column(this);
        page.setPadding(dp(this, 18), dp(this, 58), dp(this, 18), dp(this, 28));
        page.setBackground(pageBackground());

        TextView brand = H5Ui.text(this, I18n.t("app_default_name"), compact(this) ? 28f : 31f, TEXT);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        page.addView(brand);

        // Subtitle comes from SecurePrefs and falls back to the localized default when no value is
        // stored.
        TextView subtitle = H5Ui.text(this, SecurePrefs.getString("app_subtitle", I18n.t("app_default_subtitle")), 13f, SUB);
        subtitle.setPadding(0, dp(this, 7), 0, dp(this, 22));
        page.addView(subtitle);

        LinearLayout tabRow = row(this);
        tabRow.setPadding(dp(this, 4), dp(this, 4), dp(this, 4), dp(this, 4));
        tabRow.setBackground(bg(CARD_2, dp(this, 18), LINE));
        String[] labels = {I18n.t("login"), I18n.t("register"), I18n.t("forgot_password")};
        // Zero width with weight 1 gives each tab an equal third of the row; index is copied into
        // a final local so each listener keeps its own tab number.
        for (int i = 0; i < 3; i++) {
            TextView tab = navItem(this, labels[i]);
            tab.setTextSize(13.5f);
            final int index = i;
            tab.setOnClickListener(v -> showMode(index));
            tabs[i] = tab;
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, dp(this, 50), 1f));
        }
        page.addView(tabRow);

        LinearLayout card = card(this, 16);
        form = column(this);
        card.addView(form);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.setMargins(0, dp(this, 14), 0, 0);
        page.addView(card, cardParams);

        Button local = outlineButton(I18n.t("local_connect"));
        LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52));
        localParams.setMargins(0, dp(this, 13), 0, 0);
        page.addView(local, localParams);
        // Skips authentication entirely: MainActivity opens with local_mode=true, and finish()
        // removes this screen from the back stack.
        local.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("local_mode", true);
            startActivity(intent);
            finish();
        });
        TextView localHint = H5Ui.text(this, I18n.t("local_connect_hint"), 11.5f, MUTED);
        localHint.setGravity(Gravity.CENTER);
        localHint.setPadding(dp(this, 8), dp(this, 10), dp(this, 8), 0);
        page.addView(localHint);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the page to the screen height when content is short, while still
        // scrolling on small screens.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(page);
        setContentView(scroll);
    }

    private void showMode(int index) {
        mode = index;
        // Clearing the container discards the previous form's fields, so switching tabs loses any
        // typed input.
        form.removeAllViews();
        for (int i = 0; i < tabs.length; i++) {
            boolean active = i == index;
            tabs[i].setTextColor(active ? CYAN : MUTED);
            tabs[i].setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            // The active tab gets a translucent cyan fill and border; inactive tabs get bg(0, 0,
            // 0).
            tabs[i].setBackground(active ? bg(Color.argb(55, 56, 189, 248), dp(this, 14), Color.argb(90, 56, 189, 248)) : bg(0, 0, 0));
        }
        // Any index other than 0 or 1 falls through to the reset form.
        if (index == 0) loginForm();
        else if (index == 1) registerForm();
        else forgotForm();
    }

    private void loginForm() {
        title(I18n.t("phone_password_login"));
        EditText phone = input(I18n.t("phone_hint"), InputType.TYPE_CLASS_PHONE);
        EditText password = passwordInput(I18n.t("password_hint"));
        form.addView(phone);
        gap(10);
        form.addView(password);
        Button submit = primary(I18n.t("login"));
        // The button is created first but added after the gap, so the 14dp spacer sits above it.
        gap(14);
        form.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)));
        submit.setOnClickListener(v -> call(submit, () -> api.login(text(phone), text(password))));
    }

    private void registerForm() {
        // Picks the title directly by language instead of through an I18n key.
        title(I18n.english() ? "Create Account" : "注册新账号");
        EditText phone = input(I18n.t("phone_hint"), InputType.TYPE_CLASS_PHONE);
        form.addView(phone);
        gap(10);
        LinearLayout codeRow = row(this);
        EditText code = input(I18n.t("sms_code"), InputType.TYPE_CLASS_NUMBER);
        Button codeButton = outlineButton(I18n.t("get_code"));
        // Weights 1.55 and .85 give the code field about 65% of the row width (1.55 / 2.4) and the
        // button about 35%, less the button's 9dp left margin.
        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(this, 52), 1.55f));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, dp(this, 52), .85f);
        codeParams.setMargins(dp(this, 9), 0, 0, 0);
        codeRow.addView(codeButton, codeParams);
        form.addView(codeRow);
        gap(10);
        EditText nickname = input(I18n.t("nickname_optional"), InputType.TYPE_CLASS_TEXT);
        EditText password = passwordInput(I18n.t("set_password"));
        form.addView(nickname);
        gap(10);
        form.addView(password);

        CheckBox agreement = new CheckBox(this);
        agreement.setText(I18n.t("agree_terms"));
        agreement.setTextColor(SUB);
        agreement.setTextSize(11.5f);
        // State lists match in order, so checked comes first and maps to CYAN; the empty state set
        // matches everything else and maps to MUTED.
        agreement.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}}, new int[]{CYAN, MUTED}));
        gap(8);
        form.addView(agreement);

        LinearLayout links = row(this);
        links.setGravity(Gravity.CENTER);
        // Both URLs default to an empty string, which link() treats as "do nothing on click".
        TextView privacy = link(I18n.t("privacy_policy"), SecurePrefs.getString("privacy_url", ""));
        TextView user = link(I18n.t("user_agreement"), SecurePrefs.getString("agreement_url", ""));
        links.addView(privacy);
        LinearLayout.LayoutParams userLink = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        userLink.setMargins(dp(this, 34), 0, 0, 0);
        links.addView(user, userLink);
        form.addView(links);

        Button submit = primary(I18n.t("register_login"));
        gap(14);
        form.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)));
        codeButton.setOnClickListener(v -> sendCode(phone, codeButton, "register"));
        submit.setOnClickListener(v -> {
            // The agreement check is enforced here before any request is sent; an unchecked box
            // only shows a toast.
            if (!agreement.isChecked()) {
                toast(I18n.english() ? "Please agree to the terms" : "请先阅读并同意相关协议");
                return;
            }
            call(submit, () -> api.register(text(phone), text(code), text(password), text(nickname), true));
        });
    }

    private void forgotForm() {
        title(I18n.t("forgot_password"));
        EditText phone = input(I18n.t("phone_hint"), InputType.TYPE_CLASS_PHONE);
        form.addView(phone);
        gap(10);
        LinearLayout codeRow = row(this);
        EditText code = input(I18n.t("sms_code"), InputType.TYPE_CLASS_NUMBER);
        Button codeButton = outlineButton(I18n.t("get_code"));
        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(this, 52), 1.55f));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, dp(this, 52), .85f);
        codeParams.setMargins(dp(this, 9), 0, 0, 0);
        codeRow.addView(codeButton, codeParams);
        form.addView(codeRow);
        gap(10);
        EditText password = passwordInput(I18n.t("new_password"));
        form.addView(password);
        Button submit = primary(I18n.t("reset_password"));
        gap(14);
        form.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)));
        codeButton.setOnClickListener(v -> sendCode(phone, codeButton, "reset_password"));
        // Unlike call(), this path does not disable the button. On success it stays on this
        // screen, shows a toast and switches to the login tab.
        submit.setOnClickListener(v -> Threading.IO.execute(() -> {
            try {
                api.forgot(text(phone), text(code), text(password));
                Threading.main(() -> {
                    toast(I18n.english() ? "Password reset. Sign in with the new password." : "密码已重置，请使用新密码登录");
                    showMode(0);
                });
            } catch (Exception e) {
                Threading.main(() -> toast(message(e)));
            }
        }));
    }

    /**
     * The button is disabled up front so repeated taps cannot send more requests. It is re-enabled
     * on failure, or by countdown() after a successful send.
     */
    private void sendCode(EditText phone, Button button, String purpose) {
        button.setEnabled(false);
        Threading.IO.execute(() -> {
            try {
                api.sendCode(text(phone), purpose);
                Threading.main(() -> countdown(button));
            } catch (Exception e) {
                Threading.main(() -> {
                    button.setEnabled(true);
                    toast(message(e));
                });
            }
        });
    }

    private void countdown(Button button) {
        // Runs for 60 s with one tick per second. Integer division truncates the label, so 59,990
        // ms left shows "59s". onFinish restores the label and re-enables the button.
        new CountDownTimer(60_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText((millisUntilFinished / 1_000) + "s");
            }

            @Override
            public void onFinish() {
                button.setText(I18n.t("get_code"));
                button.setEnabled(true);
            }
        }.start();
    }

    /**
     * Lets call() accept any request that may throw; the returned value is ignored.
     */
    private interface ApiCall {
        Object run() throws Exception;
    }

    /**
     * Shared submit path for login and register. It disables the button, runs the request off the
     * main thread, and on success leaves the activity. On failure it re-enables the button and
     * shows the error.
     */
    private void call(Button button, ApiCall call) {
        button.setEnabled(false);
        Threading.IO.execute(() -> {
            try {
                call.run();
                Threading.main(() -> {
                    // A caller expecting a result gets RESULT_OK; otherwise MainActivity is
                    // started. finish() runs in both cases.
                    if (returnToMain) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    finish();
                });
            } catch (Exception e) {
                Threading.main(() -> {
                    button.setEnabled(true);
                    toast(message(e));
                });
            }
        });
    }

    private EditText input(String hint, int type) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setHintTextColor(MUTED);
        edit.setTextColor(TEXT);
        edit.setTextSize(14);
        // Multi-line input is allowed but capped at two lines. The 52dp minimum height matches the
        // button rows.
        edit.setSingleLine(false);
        edit.setMaxLines(2);
        edit.setInputType(type);
        edit.setPadding(dp(this, 16), 0, dp(this, 16), 0);
        edit.setBackground(bg(INPUT, dp(this, 16), LINE));
        edit.setMinHeight(dp(this, 52));
        return edit;
    }

    private EditText passwordInput(String hint) {
        // The password variation has to be combined with the text class for the input to be
        // masked.
        return input(hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private Button primary(String label) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(gradient(dp(this, 16), CYAN, OK));
        return button;
    }

    private Button outlineButton(String label) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(CYAN);
        button.setTextSize(12.5f);
        // The fill reuses CYAN's RGB with alpha 34 in dark theme and 20 otherwise. The border uses
        // alpha 80.
        button.setBackground(bg(Color.argb(isDark() ? 34 : 20, Color.red(CYAN), Color.green(CYAN), Color.blue(CYAN)),
                dp(this, 16), Color.argb(80, Color.red(CYAN), Color.green(CYAN), Color.blue(CYAN))));
        return button;
    }

    private void title(String value) {
        TextView view = H5Ui.title(this, value);
        view.setPadding(0, 0, 0, dp(this, 13));
        form.addView(view);
    }

    private TextView link(String label, String url) {
        TextView view = H5Ui.text(this, label, 11.5f, CYAN);
        view.setPadding(dp(this, 8), dp(this, 8), dp(this, 8), dp(this, 8));
        view.setOnClickListener(v -> {
            // Null or blank URLs make the link inert. Any exception from startActivity, such as no
            // app able to view the URI, is swallowed.
            if (url == null || url.trim().isEmpty()) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        });
        return view;
    }

    /**
     * Spacer made of an empty 1px-wide view of the given dp height. It lands wherever it is called
     * in the add sequence, so the call order sets the spacing.
     */
    private void gap(int height) {
        View view = new View(this);
        form.addView(view, new LinearLayout.LayoutParams(1, dp(this, height)));
    }

    private String text(EditText edit) {
        // Returns trimmed text, or "" when the EditText holds no Editable.
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    private String message(Exception exception) {
        String message = exception.getMessage();
        // A null or blank exception message is replaced with a localized generic "request failed"
        // text.
        return message == null || message.trim().isEmpty() ? (I18n.english() ? "Request failed" : "请求失败") : message;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
}
