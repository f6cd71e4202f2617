package com.garrevel.cnative;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.storage.SecurePrefs;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AndroidKeyStoreStub;
import stubs.StubCloud;
import stubs.Xm000Station;

/**
 * Runs the app as it starts on a phone, against the stub cloud on loopback. The cloud, like the
 * app's singletons, lives for the whole Robolectric sandbox; each test starts from empty settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubCloud cloud;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (cloud == null) {
            cloud = StubCloud.start(0);
            System.setProperty("garrevel.base_url", cloud.baseUrl());
        }
        AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
        Field prefs = SecurePrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();
        SecurePrefs.installId(app);
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 30 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the cloud shell", () -> screen(main).contains("XM Energy Station"));
        return main;
    }

    protected void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The visible views under root, in drawing order. */
    private static List<View> visible(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(visible(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The visible views of the top dialog, if one shows, then of the activity's window. */
    private static List<List<View>> windows(Activity activity) {
        List<List<View>> windows = new ArrayList<>();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) windows.add(visible(dialog.getWindow().getDecorView()));
        windows.add(visible(activity.getWindow().getDecorView()));
        return windows;
    }

    /** The visible texts of the activity's window and of any dialog on top. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        List<List<View>> windows = windows(activity);
        Collections.reverse(windows);
        for (List<View> window : windows) {
            for (View view : window) if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    /** Taps the last visible view showing exactly this text, or the row holding it; the top dialog first. */
    protected static void tap(Activity activity, String text) {
        View found = null;
        for (List<View> window : windows(activity)) {
            for (View view : window) {
                if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found = view;
            }
            if (found != null) break;
        }
        assertNotNull("No visible \"" + text + "\" in:\n" + screen(activity), found);
        while (!found.hasOnClickListeners() && !(found instanceof android.widget.CompoundButton) && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the visible field with this hint, in the top dialog first. */
    protected static void type(Activity activity, String hint, String text) {
        for (List<View> window : windows(activity)) {
            for (View view : window) {
                if (view instanceof TextView && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) {
                    ((TextView) view).setText(text);
                    return;
                }
            }
        }
        fail("No field \"" + hint + "\" in:\n" + screen(activity));
    }

    /** The first visible view of this class in the activity's window. */
    protected static View find(Activity activity, Class<? extends View> type) {
        for (View view : visible(activity.getWindow().getDecorView())) if (type.isInstance(view)) return view;
        return null;
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Connects the app to the XM-000 stand-in the way a user does, up to READY. */
    protected Xm000Station connect(MainActivity main) {
        Xm000Station station = new Xm000Station(app);
        grantBluetooth();
        tap(main, "Connect BLE");
        station.advertise();
        waitFor("XM-000 in the scan list", () -> screen(main).contains("XM-000 found. Scanning stopped"));
        tap(main, "Connect");
        waitFor("READY", () -> screen(main).contains("Disconnect BLE"));
        return station;
    }

    /** The code the stub cloud "texted" to the phone last. */
    protected static String sms(String phone, String purpose) {
        String code = null;
        synchronized (cloud.log) {
            for (String line : cloud.log) {
                Matcher m = Pattern.compile("SMS to " + phone + " \\(" + purpose + "\\): (\\d{6})").matcher(line);
                if (m.find()) code = m.group(1);
            }
        }
        assertNotNull("No code was sent to " + phone, code);
        return code;
    }

    /** Registers and signs in through the app's own API, as AuthActivity does. */
    protected void signUp(String phone, String password) throws Exception {
        AppApi api = new AppApi(app);
        api.sendCode(phone, "register");
        api.register(phone, sms(phone, "register"), password, "Ada", true);
    }

    /** Readings of one XM-000 data group. */
    protected static Map<String, String> readings(String uid, String soc, String temperature) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("UID", uid);
        values.put("MODEL", "XM-000");
        values.put("K", "k1");
        values.put("HW_VER", "H2.1");
        values.put("FW_VER", "F3.4");
        values.put("SOC", soc);
        values.put("T", temperature);
        values.put("TIME", "5400");
        values.put("CYCLE", "120");
        values.put("WH", "211.5");
        values.put("AH", "16200");
        values.put("SYS_STATUS", "2");
        values.put("USB-C1", "2");
        values.put("USBV", "12.000");
        values.put("USBA", "2.500");
        values.put("USBW", "30.00");
        values.put("CELLS", "3.301|3.302|3.300|3.299");
        return values;
    }
}
