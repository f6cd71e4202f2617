/*
 * Main screen of the app. It talks to a BLE device, parses each raw notification into a frame, and
 * gathers frames into complete snapshots. Each snapshot is shown on a dashboard and handed to a
 * cloud upload queue under a local session id made for each connected UID. Device identity and
 * session ids are set when a new UID arrives and cleared together when the link drops. AppApi and
 * V24Api calls run on Threading.IO, and their results are posted back to the main thread, where
 * refresh() pushes all state into the dashboard. A five-second cloudRetry loop runs between
 * onResume and onPause to recheck the login and whether the service can be reached.
 */
package com.garrevel.cnative.feature.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevel.cnative.core.ble.BleManager;
import com.garrevel.cnative.core.ble.BleState;
import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.model.DeviceSnapshot;
import com.garrevel.cnative.core.model.ProductProfile;
import com.garrevel.cnative.core.model.StageReportState;
import com.garrevel.cnative.core.model.UserAccount;
import com.garrevel.cnative.core.model.Xm1Frame;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.ProfileParser;
import com.garrevel.cnative.core.network.V24Api;
import com.garrevel.cnative.core.protocol.Xm1Parser;
import com.garrevel.cnative.core.storage.DeviceActivationStore;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.core.sync.CloudQueue;
import com.garrevel.cnative.core.sync.PacketGroupAccumulator;
import com.garrevel.cnative.core.theme.ThemeManager;
import com.garrevel.cnative.core.util.Threading;
import com.garrevel.cnative.feature.auth.AccountSecurityActivity;
import com.garrevel.cnative.feature.auth.AuthActivity;
import com.garrevel.cnative.feature.splash.UpdateManager;
import com.garrevel.cnative.ui.BluetoothScanDialog;
import com.garrevel.cnative.ui.DarkConfirmDialog;
import com.garrevel.cnative.ui.H5Ui;
import com.garrevel.cnative.ui.MicroStationDashboard;
import com.garrevel.cnative.ui.ThemedChoiceDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The activity receives both BLE events and dashboard user actions, so every callback below runs
 * in this one object and shares its fields.
 */
public final class MainActivity extends Activity implements BleManager.Listener, MicroStationDashboard.Listener {
    /**
     * REQ_BLE tags the permission request. The other three codes tell apart the Bluetooth-enable,
     * sign-in and account results in onActivityResult.
     */
    private static final int REQ_BLE = 4201, REQ_ENABLE = 4202, REQ_AUTH = 4203, REQ_ACCOUNT = 4204;
    private BleManager ble; private CloudQueue queue; private AppApi appApi; private V24Api v24; private UpdateManager updateManager;
    private MicroStationDashboard dashboard; private BluetoothScanDialog scanDialog;
    private DeviceSnapshot snapshot = new DeviceSnapshot(); private ProductProfile profile = new ProductProfile();
    /**
     * shell is replaced by each bootstrap fetch. reportState is replaced for each session, so
     * background tasks that captured the old object write into one the dashboard no longer shows.
     */
    private BootstrapConfig shell; private UserAccount account; private StageReportState reportState = new StageReportState();
    /**
     * cloudCode is the status string shown on the dashboard: "offline", "connecting",
     * "enabled_waiting", or whatever queue.state() or the upload callback reports.
     */
    private BleState bleState = BleState.DISCONNECTED; private String cloudCode = "offline";
    /**
     * uid, model, deviceKey and localSessionId are set together in onRawNotify and cleared
     * together in resetSession. An empty uid or localSessionId means there is no device session.
     * seq numbers frames for packetGroups. formatFailures counts parse failures in a row, and
     * lastFormatNotice limits how often the warning toast appears.
     */
    private String uid = "", model = "", deviceKey = "", localSessionId = "", cloudSessionId = ""; private long seq = 0, lastFormatNotice=0; private int formatFailures=0;
    /**
     * serviceOnline reflects whether the last refreshCloudShell bootstrap succeeded.
     * waitingInstallPermission lets onResume continue an update install after the user returns
     * from the permission screen.
     */
    private boolean loggedIn, localMode, serviceOnline=false, waitingInstallPermission;
    /**
     * Reset on each new connection and on session reset, so frames from one link never complete a
     * group for another.
     */
    private final PacketGroupAccumulator packetGroups = new PacketGroupAccumulator();
    /**
     * Each flag guards one kind of fetch. compareAndSet(false,true) lets only one run at a time,
     * and the task clears the flag when it ends.
     */
    private final AtomicBoolean profileLoading = new AtomicBoolean(false), shellLoading=new AtomicBoolean(false), accountLoading=new AtomicBoolean(false);
    /**
     * Reschedules itself every 5000 ms. It drops the signed-in state if the stored session is
     * gone, and retries bootstrap only while the service is marked offline. It then recomputes the
     * status and redraws.
     */
    private final Runnable cloudRetry = new Runnable() { @Override public void run(){ if(loggedIn && !SecurePrefs.hasSession()){loggedIn=false; account=new UserAccount();} if(!serviceOnline) refreshCloudShell(); recomputeCloudCode(); refresh(); Threading.MAIN.postDelayed(this, 5000);} };

    /**
     * Cached session, bootstrap and user_profile_json are read before the dashboard is built, so
     * the first draw works without the network. cloudCode stays "connecting" until
     * refreshCloudShell reports back.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b); ThemeManager.applyTokens(this); configureSystemBars(); localMode=false; loggedIn=SecurePrefs.hasSession(); shell=SecurePrefs.cachedBootstrap(); account=UserAccount.fromJson(SecurePrefs.getString("user_profile_json","")); cloudCode="connecting";
        dashboard=new MicroStationDashboard(this); dashboard.setListener(this); dashboard.applyShell(shell, loggedIn); setContentView(dashboard);
        appApi=new AppApi(this); v24=new V24Api(this); queue=new CloudQueue(this); queue.setListener(this::onUploadState); updateManager=new UpdateManager(this); ble=new BleManager(this,this); refresh(); showPrivacyIfNeeded(); refreshCloudShell();}
    private void configureSystemBars(){ ThemeManager.applySystemBars(this,true); }
    /**
     * Only a theme that follows the system reacts to configuration changes. A fixed light or dark
     * mode leaves the dashboard alone.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig); if(ThemeManager.followsSystem()){ThemeManager.applyTokens(this); configureSystemBars(); rebuildDashboardForTheme();}}

    /**
     * On success the service is marked online, and the account is refreshed in the same background
     * run if signed in. Any exception marks the service offline and keeps the previous shell. The
     * flag is cleared in finally, before the UI post, so a failure cannot block later retries.
     */
    private void refreshCloudShell(){if(!shellLoading.compareAndSet(false,true))return;Threading.IO.execute(()->{try{shell=appApi.bootstrap(loggedIn);serviceOnline=true;if(loggedIn)refreshAccountBlocking();}catch(Exception e){serviceOnline=false;}finally{shellLoading.set(false);}Threading.main(()->{recomputeCloudCode();dashboard.applyShell(shell,loggedIn);refresh();});});}
    /**
     * Blocking, so it must be called off the main thread. The server locale is applied only while
     * the local language is still "system". For example, remote "en-US" with local "system"
     * switches to English, but a local "zh-CN" stays. Any failure keeps the previous account.
     */
    private void refreshAccountBlocking(){if(!loggedIn)return;try{account=UserAccount.from(appApi.me());SecurePrefs.putString("user_profile_json",account.toJson().toString());String remote=account.localePref;if(remote!=null&&!remote.isEmpty()&&!"system".equals(remote)&&SecurePrefs.getString("language","system").equals("system"))I18n.setLanguage(remote);if(account.temperatureUnit!=null&&!account.temperatureUnit.isEmpty())I18n.setTemperatureUnit(account.temperatureUnit);}catch(Exception ignored){}}
    /**
     * After the fetch the dashboard relabels itself, because the language or unit may have
     * changed.
     */
    private void refreshAccountAsync(){if(!loggedIn||!accountLoading.compareAndSet(false,true))return;Threading.IO.execute(()->{refreshAccountBlocking();accountLoading.set(false);Threading.main(()->{dashboard.onLocaleChanged();refresh();});});}
    /**
     * The order of checks decides the status. An expired session first signs out locally, then
     * offline outranks everything. Next, no device session gives "enabled_waiting". Otherwise the
     * queue's own state is used. cloudSessionId changes only when the queue resolves a non-empty
     * server session.
     */
    private void recomputeCloudCode(){if(loggedIn&&!SecurePrefs.hasSession()){loggedIn=false; account=new UserAccount();} if(!serviceOnline){cloudCode="offline";return;} if(uid.isEmpty()||localSessionId.isEmpty()){cloudCode="enabled_waiting";return;} cloudCode=queue!=null?queue.state():"enabled_waiting"; String sid=queue==null?"":queue.resolvedSession(localSessionId); if(!sid.isEmpty())cloudSessionId=sid;}
    /**
     * A non-empty sid that differs from the known cloudSessionId counts as a newly resolved
     * session. After the redraw it triggers a fetch of that session's latest report. A non-empty
     * activatedAt is written into the profile with the current uid.
     */
    private void onUploadState(String state,int pending,String sid,String activatedAt){this.cloudCode=state;boolean became=!sid.isEmpty()&&!sid.equals(this.cloudSessionId);if(!sid.isEmpty())this.cloudSessionId=sid;if(!activatedAt.isEmpty()){profile.put("activated_at",activatedAt);profile.put("uid",uid);}refresh();if(became)loadLatestReportQuietly();}
    private void showPrivacyIfNeeded(){String v=SecurePrefs.getString("privacy_version","1.0");if(!SecurePrefs.getBoolean("privacy24_"+v,false))SecurePrefs.putBoolean("privacy24_"+v,true);}
    private Button dialogButton(String text,int color){Button b=new Button(this);b.setAllCaps(false);b.setText(text);b.setTextColor(color);b.setTextSize(13);b.setBackground(H5Ui.bg(Color.argb(28,Color.red(color),Color.green(color),Color.blue(color)),H5Ui.dp(this,14),Color.argb(70,Color.red(color),Color.green(color),Color.blue(color))));return b;}

    @Override public void onBluetoothAction(){
        BleState state=ble.getState();
        // Behaviour depends on the BLE state. READY asks before disconnecting and shows the name
        // and UID if known. SCANNING stops the scan, CONNECTING and DISCOVERING abort the link,
        // and DISCONNECTING ignores the tap. Any other state starts the permission check and scan.
        switch(state){case READY:String name=ble.connectedDevice()==null?I18n.t("device_identity"):safeName(ble.connectedDevice());new DarkConfirmDialog(this,I18n.english()?"Disconnect Bluetooth?":"断开蓝牙连接？",(I18n.english()?"Current device: ":"当前设备：")+name+(uid.isEmpty()?"":"\nUID: "+uid),I18n.t("disconnect_ble"),this::disconnectDevice).show();break;case SCANNING:ble.stopScan();break;case CONNECTING:case DISCOVERING:ble.disconnect(true);break;case DISCONNECTING:break;default:ensurePermissionsAndScan();break;}
    }
    /**
     * The sign-in result comes back in onActivityResult under REQ_AUTH.
     */
    @Override public void onLoginAction(){Intent i=new Intent(this,AuthActivity.class);i.putExtra("return_to_main",true);startActivityForResult(i,REQ_AUTH);}
    /**
     * When not signed in, this acts as login. After confirming, logout runs on IO, then the UI
     * falls back to the cached bootstrap with an empty account. The BLE link and the upload queue
     * are left running.
     */
    @Override public void onLogoutAction(){ if(!loggedIn) { onLoginAction(); return; } new DarkConfirmDialog(this, I18n.english()?"Sign out?":"退出登录？", I18n.english()?"Signing out removes only the account identity. BLE telemetry continues automatically.":"退出仅退出账号身份；蓝牙数据仍会自动上云。", I18n.t("logout"), ()-> Threading.IO.execute(()->{appApi.logoutQuietly();Threading.main(()->{loggedIn=false;localMode=false;account=new UserAccount(); shell=SecurePrefs.cachedBootstrap();dashboard.applyShell(shell,false);recomputeCloudCode();refresh();});})).show(); }
    /**
     * labels and values share an index, and any unknown stored value maps to index 0, "system". A
     * new choice refetches the shell and, when signed in, pushes the preference to the server.
     */
    @Override public void onLanguageAction(){String[] labels={I18n.t("follow_system"),I18n.t("simplified_chinese"),I18n.t("english")};String[] values={"system","zh-CN","en-US"};String current=SecurePrefs.getString("language","system");int checked="en-US".equals(current)?2:("zh-CN".equals(current)?1:0);new ThemedChoiceDialog(this,I18n.t("language"),labels,checked,i->{I18n.setLanguage(values[i]);dashboard.onLocaleChanged();refreshCloudShell();refresh();if(loggedIn)savePreferencesAsync();}).show();}
    /**
     * Same index mapping as language. After a change the dashboard is recreated rather than
     * updated in place.
     */
    @Override public void onAppearanceAction(){String[] labels={I18n.t("follow_system"),I18n.t("light_mode"),I18n.t("dark_mode")};String[] values={"system","light","dark"};String current=ThemeManager.mode();int checked="light".equals(current)?1:("dark".equals(current)?2:0);new ThemedChoiceDialog(this,I18n.t("appearance_mode"),labels,checked,i->{ThemeManager.setMode(values[i]);ThemeManager.applyTokens(this);configureSystemBars();rebuildDashboardForTheme();}).show();}
    /**
     * Index 1 stores "F". Any other stored unit shows as Celsius.
     */
    @Override public void onTemperatureUnitAction(){String[] labels={I18n.t("celsius"),I18n.t("fahrenheit")};int checked="F".equals(I18n.temperatureUnit())?1:0;new ThemedChoiceDialog(this,I18n.t("temperature_unit"),labels,checked,i->{I18n.setTemperatureUnit(i==1?"F":"C");dashboard.onLocaleChanged();refresh();if(loggedIn)savePreferencesAsync();}).show();}
    /**
     * Sends the nickname, stored language and unit together, then reloads the account. A failure
     * is silent, but the redraw still happens.
     */
    private void savePreferencesAsync(){Threading.IO.execute(()->{try{appApi.updateProfile(account.nickname,SecurePrefs.getString("language","system"),I18n.temperatureUnit());refreshAccountBlocking();}catch(Exception ignored){}Threading.main(this::refresh);});}
    /**
     * Unlike refreshCloudShell, this ignores shellLoading and leaves serviceOnline alone. Success
     * replaces the shell, and failure only shows a toast.
     */
    @Override public void onCheckUpdate(){Threading.IO.execute(()->{try{BootstrapConfig cfg=appApi.bootstrap(loggedIn);Threading.main(()->{shell=cfg;dashboard.applyShell(cfg,loggedIn);if(cfg.hasUpdate)showUpdate(cfg);else toast(I18n.t("latest_version"));});}catch(Exception e){Threading.main(()->toast(I18n.t("cloud_offline")));}});}
    /**
     * The release notes fall back to the version name when empty. The positive button's listener
     * is set in OnShowListener, so the click dismisses the dialog and starts the download. For a
     * required update the dialog cannot be cancelled, and the negative button finishes the
     * activity.
     */
    private void showUpdate(BootstrapConfig cfg){String notes=cfg.releaseNotes.isEmpty()?cfg.releaseVersionName:cfg.releaseNotes;AlertDialog d=new AlertDialog.Builder(this).setTitle(I18n.t(cfg.updateRequired?"update_required":"update_available")).setMessage(notes).setPositiveButton(I18n.t("update_now"),null).setNegativeButton(I18n.t(cfg.updateRequired?"exit":"later"),(x,y)->{if(cfg.updateRequired)finish();}).setCancelable(!cfg.updateRequired).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{d.dismiss();updateManager.download(cfg,new UpdateManager.Callback(){@Override public void onProgress(int p){toast(I18n.t("download_update")+" "+p+"%");}@Override public void onPermissionRequired(){waitingInstallPermission=true;}@Override public void onInstallerStarted(){}@Override public void onError(String m){toast(m);}});}));d.show();}
    /**
     * "privacy24" is an in-app key that opens the local privacy dialog instead of a URL. If no
     * viewer can start, a toast is shown.
     */
    @Override public void onOpenUrl(String url){if("privacy24".equals(url)){showPrivacyExplanation();return;}try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){toast(I18n.t("cloud_data_unavailable"));}}
    private void showPrivacyExplanation(){new AlertDialog.Builder(this).setTitle(I18n.t("privacy_title")).setMessage(I18n.t("privacy_text")).setPositiveButton(I18n.t("agree_continue"),null).show();}

    /**
     * A report needs a signed-in user, a reachable service and an active device session. Session,
     * model, UID and report state are captured before the work moves to the IO thread, so a later
     * disconnect cannot change the request or carry its result into the next session. It fails
     * while uploads for the session are pending or no server session has been resolved yet. An
     * empty error message falls back to the generic text.
     */
    @Override public void onGenerateStageReport(){if(!loggedIn){toast(I18n.t("report_need_login"));return;}if(!serviceOnline){toast(I18n.t("report_cloud_offline"));return;}if(uid.isEmpty()||localSessionId.isEmpty()){toast(I18n.t("report_need_device"));return;}reportState.status=StageReportState.Status.GENERATING;reportState.message=I18n.t("generating_report");refresh();String localId=localSessionId,model=this.model,u=uid;StageReportState st=reportState;Threading.IO.execute(()->{try{String server=queue.resolvedSession(localId);if(queue.pending(localId)>0||server.isEmpty())throw new IllegalStateException(I18n.t("report_sync_pending"));if(localId.equals(localSessionId))cloudSessionId=server;JSONObject r=v24.stageReportCreate(u,server,model,I18n.language());st.status=StageReportState.Status.READY;st.reportUrl=r.optString("report_url","");st.qrUrl=r.optString("qr_url","");st.message=I18n.t("report_generated");}catch(Exception e){st.status=StageReportState.Status.ERROR;st.message=e.getMessage()==null||e.getMessage().trim().isEmpty()?I18n.t("report_failed"):e.getMessage();}Threading.main(this::refresh);});}
    /**
     * Both actions do nothing until a report URL exists. Share sends the URL as plain text through
     * a chooser.
     */
    @Override public void onOpenStageReport(){if(!reportState.reportUrl.isEmpty())onOpenUrl(reportState.reportUrl);}@Override public void onShareStageReport(){if(reportState.reportUrl.isEmpty())return;Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,reportState.reportUrl);startActivity(Intent.createChooser(i,I18n.t("share_report")));}
    /**
     * Each action opens AccountSecurityActivity with a mode string, and the result returns under
     * REQ_ACCOUNT.
     */
    @Override public void onChangePassword(){openAccount("change");}@Override public void onAccountSessions(){openAccount("sessions");}@Override public void onDeleteAccount(){openAccount("delete");}
    /**
     * Only the nickname is edited. The stored language and unit are resent unchanged, and any
     * error message is shown as a toast.
     */
    @Override public void onEditProfile(){if(!loggedIn){onLoginAction();return;}EditText input=new EditText(this);input.setText(account.nickname);input.setHint(I18n.t("nickname"));new AlertDialog.Builder(this).setTitle(I18n.t("profile_card")).setView(input).setNegativeButton(I18n.t("cancel"),null).setPositiveButton(I18n.t("confirm"),(d,w)->Threading.IO.execute(()->{try{appApi.updateProfile(input.getText().toString(),SecurePrefs.getString("language","system"),I18n.temperatureUnit());refreshAccountBlocking();Threading.main(()->{dashboard.onLocaleChanged();refresh();});}catch(Exception e){Threading.main(()->toast(e.getMessage()));}})).show();}
    private void openAccount(String mode){Intent i=new Intent(this,AccountSecurityActivity.class);i.putExtra("mode",mode);startActivityForResult(i,REQ_ACCOUNT);}@Override public void onRefreshAccount(){refreshAccountAsync();}

    /**
     * Builds a new dashboard, feeds it the current state, and restores the selected tab key, which
     * defaults to "monitor" when there was no dashboard.
     */
    private void rebuildDashboardForTheme(){String key=dashboard==null?"monitor":dashboard.activeKey();MicroStationDashboard fresh=new MicroStationDashboard(this);fresh.setListener(this);fresh.applyShell(shell,loggedIn);fresh.update(snapshot,profile,shell,bleState,cloudCode,account,reportState,loggedIn);fresh.selectKey(key);dashboard=fresh;setContentView(fresh);}
    private void styleSystemDialog(AlertDialog d){Window w=d.getWindow();if(w!=null)w.setBackgroundDrawable(H5Ui.dialogBackground(this));TextView t=d.findViewById(getResources().getIdentifier("alertTitle","id","android"));if(t!=null)t.setTextColor(H5Ui.TEXT);ListView list=d.getListView();if(list!=null)list.setBackgroundColor(H5Ui.CARD);}

    /**
     * On API 31 and later it needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions need
     * fine location instead. Missing permissions come first, then a disabled adapter. The scan
     * dialog opens only when both checks pass.
     */
    private void ensurePermissionsAndScan(){List<String> need=new ArrayList<>();if(Build.VERSION.SDK_INT>=31){if(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED)need.add(Manifest.permission.BLUETOOTH_SCAN);if(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED)need.add(Manifest.permission.BLUETOOTH_CONNECT);}else if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.ACCESS_FINE_LOCATION);if(!need.isEmpty()){requestPermissions(need.toArray(new String[0]),REQ_BLE);return;}if(!ble.isBluetoothEnabled()){startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),REQ_ENABLE);return;}openScan();}
    /**
     * The dialog's refresh restarts scanning. Picking a device stops the scan, closes the dialog
     * and connects. A scan begins as soon as the dialog shows.
     */
    private void openScan(){scanDialog=new BluetoothScanDialog(this,new BluetoothScanDialog.Callback(){@Override public void refresh(){ble.startScan();}@Override public void connect(BleManager.DeviceItem item){ble.stopScan();if(scanDialog!=null)scanDialog.dismiss();ble.connect(item);}@Override public void stop(){ble.stopScan();}});scanDialog.show();ble.startScan();}
    /**
     * Any denied permission ends with a toast. If all are granted, ensurePermissionsAndScan is
     * called again and continues to the adapter check.
     */
    @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){super.onRequestPermissionsResult(r,p,g);if(r!=REQ_BLE)return;for(int x:g)if(x!=PackageManager.PERMISSION_GRANTED){toast(I18n.english()?"Bluetooth permission is required":"需要蓝牙权限才能连接设备");return;}ensurePermissionsAndScan();}
    /**
     * REQ_ENABLE opens the scan only if the adapter is now on. REQ_AUTH rereads the stored
     * session, resets the status to "connecting" and fetches the shell again.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==REQ_ENABLE&&ble.isBluetoothEnabled())openScan();if(r==REQ_ACCOUNT){localMode=false;refreshAccountAsync();recomputeCloudCode();refresh();}if(r==REQ_AUTH){loggedIn=SecurePrefs.hasSession();localMode=false;cloudCode="connecting";shell=SecurePrefs.cachedBootstrap();refreshCloudShell();refresh();}}

    /**
     * A null state counts as DISCONNECTED. Moving from DISCONNECTED or ERROR into CONNECTING or
     * DISCOVERING clears the snapshot, seq and groups, so each link starts fresh. ERROR tears down
     * the session only if the previous state had a GATT session.
     */
    @Override public void onScanList(List<BleManager.DeviceItem> items){if(scanDialog!=null&&scanDialog.isShowing())scanDialog.update(items);}@Override public void onState(BleState s,String m){BleState old=this.bleState;this.bleState=s==null?BleState.DISCONNECTED:s;if((bleState==BleState.CONNECTING||bleState==BleState.DISCOVERING)&&(old==BleState.DISCONNECTED||old==BleState.ERROR)){snapshot=new DeviceSnapshot();seq=0;packetGroups.reset();}if(bleState==BleState.DISCONNECTED)handleDisconnected();else if(bleState==BleState.ERROR){if(old.hasGattSession())handleDisconnected();toast(I18n.t("ble_failed"));}refresh();}@Override public void onNotifyReady(BluetoothDevice d){bleState=BleState.READY;refresh();}
    /**
     * A failed parse returns early. The toast appears only after 8 failures in a row and at most
     * once every 20 s, and any good frame resets the count. A new uppercase UID closes any earlier
     * queue session and makes "L-ANDROID-" plus 20 uppercase hex characters of a random UUID. It
     * then resets the report and profile, starts a queue session and loads the profile. A complete
     * group is used only if its UID matches the current one, ignoring case.
     */
    @Override public void onRawNotify(String raw){Xm1Frame f;try{f=Xm1Parser.parse(raw);formatFailures=0;}catch(Exception e){formatFailures++;if(formatFailures>=8&&System.currentTimeMillis()-lastFormatNotice>20000){lastFormatNotice=System.currentTimeMillis();toast(I18n.t("device_data_error"));}return;} long s=++seq; PacketGroupAccumulator.Result r=packetGroups.accept(f,s); if(f.hasIdentity()){String u=f.get("UID").toUpperCase(Locale.ROOT), m=f.get("MODEL"), k=f.get("K"); if(m==null)m=""; if(k==null)k=""; else k=k.toUpperCase(Locale.ROOT); if(!u.equals(uid)){if(!uid.isEmpty())queue.disconnect(); uid=u; model=m; deviceKey=k; localSessionId="L-ANDROID-"+UUID.randomUUID().toString().replace("-","").substring(0,20).toUpperCase(Locale.ROOT); cloudSessionId=""; reportState=new StageReportState(); profile=identityProfile(uid); queue.beginSession(uid,model,deviceKey,localSessionId); loadProfileAsync();} else {if(!m.trim().isEmpty()&&!m.equals(model)){model=m; loadProfileAsync();} if(!k.trim().isEmpty())deviceKey=k;}} if(r.complete){String uu=r.snapshot.get("UID");if(uid.isEmpty()||uu==null||!uid.equalsIgnoreCase(uu)||localSessionId.isEmpty())return;snapshot=r.snapshot.copy();refresh();queue.offerCompleteGroup(r);} }
    /**
     * Starts from the UID and adds the locally stored activation time when there is one.
     */
    private ProductProfile identityProfile(String u){ProductProfile p=new ProductProfile();p.put("uid",u);String a=DeviceActivationStore.get(u);if(!a.isEmpty())p.put("activated_at",a);return p;}
    /**
     * The model schema is merged first, then the server device profile, and each one fails on its
     * own without stopping the other. If the UID changes mid-load (say A loading, B arriving), B's
     * call is dropped by the flag. A's result is then discarded, and the main-thread check reloads
     * for B.
     */
    private void loadProfileAsync(){if(uid.isEmpty()||!profileLoading.compareAndSet(false,true))return;String u=uid,m=model;Threading.IO.execute(()->{ProductProfile p=identityProfile(u);if(!m.isEmpty())try{p.merge(ProfileParser.fromSchema(appApi.schema(m)));}catch(Exception ignored){}try{ProductProfile remote=ProfileParser.fromDeviceProfileWithoutRealtime(appApi.deviceProfile(u));p.merge(remote);String activated=remote.get("activated_at");if(!activated.isEmpty())DeviceActivationStore.putFromServer(u,activated);}catch(Exception ignored){}if(u.equals(uid))profile=p;profileLoading.set(false);Threading.main(()->{refresh();if(!uid.isEmpty()&&!u.equals(uid))loadProfileAsync();});});}
    /**
     * Writes into the captured reportState. If the session was reset meanwhile, the result lands
     * on a discarded object. A missing "report" or any error leaves the state unchanged.
     */
    private void loadLatestReportQuietly(){if(uid.isEmpty()||cloudSessionId.isEmpty())return;String u=uid,sid=cloudSessionId;StageReportState st=reportState;Threading.IO.execute(()->{try{JSONObject r=v24.stageReportLatest(u,sid,I18n.language()).optJSONObject("report");if(r!=null){st.status=StageReportState.Status.READY;st.reportUrl=r.optString("report_url","");st.qrUrl=r.optString("qr_url","");st.createdAt=r.optString("created_at","");st.message=I18n.t("report_generated");Threading.main(this::refresh);}}catch(Exception ignored){}});}
    /**
     * When uid is already empty, the UID is taken from the profile, so the dashboard keeps showing
     * the last device's activation after disconnect. The queue is disconnected before the identity
     * fields are cleared.
     */
    private void disconnectDevice(){ble.disconnect(true);}private void handleDisconnected(){resetSession();}private void resetSession(){String activationUid=uid.isEmpty()?profile.get("uid"):uid;queue.disconnect();snapshot=new DeviceSnapshot();profile=identityProfile(activationUid);reportState=new StageReportState();localSessionId="";cloudSessionId="";uid="";model="";deviceKey="";seq=0;packetGroups.reset();recomputeCloudCode();refresh();}
    /**
     * refresh skips drawing until onCreate has built the dashboard. safeName falls back to the
     * address when the name is blank or reading it throws SecurityException.
     */
    private void refresh(){if(dashboard!=null)dashboard.update(snapshot,profile,shell,bleState,cloudCode,account,reportState,loggedIn);}private String safeName(BluetoothDevice d){try{String n=d.getName();return n==null||n.trim().isEmpty()?d.getAddress():n;}catch(SecurityException e){return d.getAddress();}}
    /**
     * Callbacks are removed before posting, so only one retry loop ever runs. The pending install
     * flag clears only when resumePendingInstall returns true.
     */
    @Override protected void onResume(){super.onResume();if(waitingInstallPermission&&updateManager.resumePendingInstall())waitingInstallPermission=false;Threading.MAIN.removeCallbacks(cloudRetry);Threading.MAIN.postDelayed(cloudRetry,5000);}@Override protected void onPause(){Threading.MAIN.removeCallbacks(cloudRetry);super.onPause();}private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    /**
     * The queue listener is detached after disconnecting, so upload callbacks stop reaching this
     * activity, and the BLE manager is closed.
     */
    @Override protected void onDestroy(){Threading.MAIN.removeCallbacks(cloudRetry);if(queue!=null){queue.disconnect();queue.setListener(null);}if(ble!=null)ble.close();super.onDestroy();}
}
