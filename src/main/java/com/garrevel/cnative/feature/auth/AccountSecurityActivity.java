/*
 * A three-mode account screen, chosen by the "mode" intent extra, for changing the password,
 * managing sessions or deleting the account. build() adds a back link and then the content for
 * that mode to a scrolling column. Every button action goes through run(), which makes the AppApi
 * call on Threading.IO and posts the toast and button state back to the main thread. A flag passed
 * to run() decides whether a success closes the screen with RESULT_OK. A successful delete also
 * clears the stored session first.
 */
package com.garrevel.cnative.feature.auth;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.util.Threading;
import com.garrevel.cnative.ui.H5Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountSecurityActivity extends Activity {
    public static final String MODE_CHANGE = "change";
    public static final String MODE_SESSIONS = "sessions";
    public static final String MODE_DELETE = "delete";

    private String mode;
    private AppApi api;
    private LinearLayout root;

    /**
     * api must be assigned before build(), because buildSessions starts its request right away. A
     * missing extra falls back to change mode.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(H5Ui.BG); getWindow().setNavigationBarColor(H5Ui.BG);
        mode = getIntent().getStringExtra("mode"); if (mode == null) mode = MODE_CHANGE; api = new AppApi(this); build();
    }

    /**
     * root is set here before any section builder runs, since title(), add() and the builders all
     * append to it.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        root = H5Ui.column(this); root.setPadding(H5Ui.dp(this, 18), H5Ui.dp(this, 36), H5Ui.dp(this, 18), H5Ui.dp(this, 28)); root.setBackground(H5Ui.pageBackground());
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); setContentView(scroll);
        TextView back = H5Ui.text(this, "‹  " + I18n.t("back"), 13, H5Ui.CYAN); back.setOnClickListener(v -> finish()); root.addView(back);
        if (MODE_SESSIONS.equals(mode)) buildSessions(); else if (MODE_DELETE.equals(mode)) buildDelete(); else buildChange();
    }

    /**
     * Adds the heading 18dp below the previous view and the subtitle 6dp below the heading.
     */
    private void title(String t, String sub) {
        TextView h = H5Ui.text(this, t, 23, H5Ui.TEXT); h.setGravity(Gravity.START); root.addView(h, lp(18,0));
        TextView p = H5Ui.text(this, sub, 12.5f, H5Ui.SUB); root.addView(p, lp(6,0));
    }
    /**
     * Password fields add the password variation to the text class, so they mask their text.
     */
    private EditText input(String hint, boolean password) { EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(H5Ui.MUTED); e.setTextColor(H5Ui.TEXT); e.setTextSize(14); e.setSingleLine(true); e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT); e.setPadding(H5Ui.dp(this,16),0,H5Ui.dp(this,16),0); e.setBackground(H5Ui.bg(H5Ui.INPUT,H5Ui.dp(this,16),H5Ui.LINE)); e.setMinHeight(H5Ui.dp(this,52)); return e; }
    /**
     * The fill and the border are the label color at alpha 31 and alpha 80, so each button takes a
     * light tint of its own text color.
     */
    private Button button(String label, int color) { Button b = new Button(this); b.setAllCaps(false); b.setText(label); b.setTextColor(color); b.setTextSize(13); b.setBackground(H5Ui.bg(Color.argb(31,Color.red(color),Color.green(color),Color.blue(color)),H5Ui.dp(this,15),Color.argb(80,Color.red(color),Color.green(color),Color.blue(color)))); return b; }
    /**
     * Full width and content height, with the margins given in dp.
     */
    private LinearLayout.LayoutParams lp(int top, int bottom) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,H5Ui.dp(this,top),0,H5Ui.dp(this,bottom)); return p; }

    /**
     * Both fields are read when save is clicked, not when the screen is built. With keep set to
     * false, a success closes the screen.
     */
    private void buildChange() {
        title(I18n.t("change_password"), I18n.t("change_password_hint"));
        LinearLayout card = H5Ui.card(this,16);
        EditText oldP = input(I18n.t("current_password"), true); EditText newP = input(I18n.t("new_password"), true);
        add(card, oldP); add(card, newP); Button save = button(I18n.t("save_password"), H5Ui.CYAN);
        card.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT,H5Ui.dp(this,50))); root.addView(card, lp(18,0));
        save.setOnClickListener(v -> run(save, () -> api.changePassword(oldP.getText().toString(), newP.getText().toString()), I18n.t("password_changed"), false));
    }

    /**
     * Each field gets a fixed 52dp height and a 10dp gap below it.
     */
    private void add(LinearLayout card, View v) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,H5Ui.dp(this,52)); p.setMargins(0,0,0,H5Ui.dp(this,10)); card.addView(v,p); }

    private void buildSessions() {
        title(I18n.t("account_sessions"), I18n.t("sessions_hint")); TextView loading=H5Ui.text(this,I18n.t("loading"),13,H5Ui.SUB); root.addView(loading,lp(18,0));
        // optJSONArray gives null when "sessions" is missing, and renderSessions treats that as
        // empty. On failure the loading text is replaced by the error message.
        Threading.IO.execute(() -> { try { JSONArray arr=api.sessions().optJSONArray("sessions"); Threading.main(() -> renderSessions(loading, arr)); } catch(Exception e){ Threading.main(() -> loading.setText(message(e))); } });
    }
    /**
     * Removes the loading placeholder first. Entries that are not objects are skipped. The current
     * session gets a bullet and the OK color. The last use time falls back to the creation time,
     * then to an empty string. A divider goes between rows.
     */
    private void renderSessions(TextView loading, JSONArray arr) {
        root.removeView(loading); LinearLayout card=H5Ui.card(this,14);
        if(arr==null||arr.length()==0) card.addView(H5Ui.text(this,I18n.t("no_sessions"),13,H5Ui.SUB));
        else for(int i=0;i<arr.length();i++){ JSONObject s=arr.optJSONObject(i); if(s==null) continue; TextView row=H5Ui.text(this,(s.optBoolean("is_current",false)?"● ":"")+s.optString("platform","APP")+" · "+s.optString("app_version","")+"\n"+s.optString("device_id","")+"\n"+I18n.dateTime(s.optString("last_used_at",s.optString("created_at",""))),12.5f,s.optBoolean("is_current",false)?H5Ui.OK:H5Ui.TEXT); row.setPadding(0,H5Ui.dp(this,8),0,H5Ui.dp(this,8)); card.addView(row); if(i<arr.length()-1) card.addView(H5Ui.divider(this)); }
        root.addView(card,lp(18,0)); Button revoke=button(I18n.t("sign_out_other_sessions"), H5Ui.CYAN); root.addView(revoke,lp(12,14));
        // Revoking only happens after the dialog is confirmed. keep is true, so the list stays on
        // screen after success.
        revoke.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(I18n.t("account_sessions")).setMessage(I18n.t("revoke_sessions_confirm")).setNegativeButton(I18n.t("cancel"), null).setPositiveButton(I18n.t("confirm"), (d,w)->run(revoke, api::revokeOtherSessions, I18n.t("sessions_revoked"), true)).show());
    }

    private void buildDelete() {
        title(I18n.t("delete_account"), I18n.t("delete_account_hint")); LinearLayout card=H5Ui.card(this,16);
        // The phone and number classes override the text class set in input().
        EditText phone=input(I18n.t("phone_hint"),false), code=input(I18n.t("sms_code"),false); phone.setInputType(InputType.TYPE_CLASS_PHONE); code.setInputType(InputType.TYPE_CLASS_NUMBER); add(card,phone);
        // With weight 1 and zero width, the code field takes whatever space is left beside the
        // 126dp send button.
        LinearLayout row=H5Ui.row(this); row.addView(code,new LinearLayout.LayoutParams(0,H5Ui.dp(this,52),1)); Button send=button(I18n.t("get_code"),H5Ui.CYAN); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(H5Ui.dp(this,126),H5Ui.dp(this,52)); bp.setMargins(H5Ui.dp(this,8),0,0,0); row.addView(send,bp); card.addView(row);
        Button del=button(I18n.t("delete_account"),H5Ui.DANGER); LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(MATCH_PARENT,H5Ui.dp(this,50)); dp.setMargins(0,H5Ui.dp(this,14),0,0); card.addView(del,dp); root.addView(card,lp(18,0));
        // Asks for a code for the "cancel_account" purpose. keep is true, so the form stays open
        // for the code to be entered.
        send.setOnClickListener(v -> run(send, () -> api.sendCode(phone.getText().toString(),"cancel_account"), I18n.t("code_sent"), true));
        // The fields are read when the dialog is confirmed. With keep false and delete mode, a
        // success clears the stored session and then finishes.
        del.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(I18n.t("delete_account")).setMessage(I18n.t("delete_account_confirm")).setNegativeButton(I18n.t("cancel"), null).setPositiveButton(I18n.t("confirm"), (d,w)->run(del, () -> api.deleteAccount(phone.getText().toString(),code.getText().toString(),""), I18n.t("account_deleted"), false)).show());
    }

    /**
     * Lets run() take lambdas that throw checked exceptions. The returned JSON is ignored.
     */
    private interface Call { JSONObject go() throws Exception; }
    /**
     * Falls back to the localized "operation_failed" text when the exception carries no message.
     */
    private static String message(Exception e){ return e.getMessage()==null?I18n.t("operation_failed"):e.getMessage(); }
    /**
     * The button stays disabled while the call is in flight, so repeated taps cannot start a
     * second request. It is re-enabled on both success and failure. The toast and any finish() run
     * on the main thread, because they touch the UI.
     */
    private void run(Button b, Call call, String msg, boolean keep) { b.setEnabled(false); Threading.IO.execute(() -> { try { call.go(); Threading.main(() -> { Toast.makeText(this,msg,Toast.LENGTH_LONG).show(); b.setEnabled(true); if(!keep){ if(MODE_DELETE.equals(mode)) SecurePrefs.clearSession(); setResult(RESULT_OK); finish(); } }); } catch(Exception e){ Threading.main(() -> { b.setEnabled(true); Toast.makeText(this,message(e),Toast.LENGTH_LONG).show(); }); } }); }
}
