/*
 * Drives the main screen through a Bluetooth LE session with an Xm000Station under Robolectric.
 * The first test starts with the adapter off, so the connect tap must pass a runtime permission
 * request and then an enable-Bluetooth request before the scan dialog opens. Advertising then
 * lists the station, and tapping Connect reaches the connected status. Disconnecting needs a
 * confirm dialog, and cancelling it leaves the link up. The second test connects through the
 * harness and checks that the station ending the link brings the header button back.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubs.Xm000Station;

/** Permissions, enabling Bluetooth, the scan dialog, connecting and disconnecting. */
public class BleConnectionTest extends AppHarness {
    @Test
    public void connectsToXm000AndDisconnectsAfterConfirm() {
        MainActivity main = startMain();
        Xm000Station station = new Xm000Station(app);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts disabled so that, once permissions are granted, the screen has to ask
        // the system to turn Bluetooth on.
        shadowOf(adapter).setEnabled(false);

        tap(main, "Connect BLE");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        grantBluetooth();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is switched on before the OK result is delivered, so the activity finds it
        // enabled when it handles that result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, android.app.Activity.RESULT_OK, null);

        waitFor("the scan dialog", () -> screen(main).contains("Searching for nearby devices"));
        station.advertise();
        waitFor("XM-000 listed", () -> screen(main).contains("XM-000 found. Scanning stopped"));
        assertTrue(screen(main).contains(Xm000Station.ADDRESS));
        tap(main, "Connect");
        waitFor("READY", () -> screen(main).contains("BLE connected"));

        tap(main, "Disconnect BLE");
        assertTrue(screen(main).contains("Disconnect Bluetooth?"));
        tap(main, "Cancel");
        assertTrue(screen(main).contains("BLE connected"));
        // The first tap on this label only opens the dialog. The second tap hits the dialog's
        // button of the same label, and that tap ends the link.
        tap(main, "Disconnect BLE");
        tap(main, "Disconnect BLE");
        waitFor("disconnected", () -> screen(main).contains("Connect BLE") && screen(main).contains("BLE disconnected"));
    }

    @Test
    public void stationDroppingTheLinkReturnsTheHeaderToConnect() {
        MainActivity main = startMain();
        Xm000Station station = connect(main);
        station.powerOff();
        waitFor("disconnected", () -> screen(main).contains("Connect BLE"));
    }
}
