package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for the XM-000 station, played through Robolectric's Bluetooth shadows: it turns
 * Bluetooth on, advertises as XM-000 to running scans, answers a GATT connection with the FF22
 * notify characteristic and its CCCD, and sends XM1 frames built from the readings it is given.
 */
public final class Xm000Station {
    public static final String ADDRESS = "A4:C1:38:00:00:01";
    private static final UUID SERVICE = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb");
    private static final UUID FF22 = UUID.fromString("0000ff22-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[][] GROUPS = {
            {"HW", "UID", "MODEL", "K", "HW_VER", "FW_VER"},
            {"SYS", "SOC", "T", "TIME", "CYCLE", "WH", "AH", "SYS_STATUS"},
            {"PORT", "USB-C1", "USB-C2", "USB-A", "PROTOCOL_STATUS", "USBV", "USBA", "USBW", "XTV", "XTA", "XTW"},
            {"CELL", "CELLS"}};

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    public Xm000Station(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("XM-000");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Delivers one advertisement to every scan that is running now. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -48, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A GATT client connected: the link comes up a moment later, as over the air. */
    private void accept(BluetoothGatt connection) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(FF22,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(connection).addDiscoverableService(service);
        shadowOf(connection).allowCharacteristicNotification(characteristic);
        gatt = connection;
        notify = characteristic;
        radio.post(() -> shadowOf(connection).notifyConnection(ADDRESS));
    }

    /** The XM1 frames of one HW, SYS, PORT, CELL group, each with the readings that it carries. */
    public static List<String> frames(Map<String, String> readings) {
        List<String> frames = new ArrayList<>();
        for (String[] group : GROUPS) {
            StringBuilder frame = new StringBuilder("XM1,").append(group[0]);
            for (int i = 1; i < group.length; i++) {
                if (readings.containsKey(group[i])) frame.append(',').append(group[i]).append(':').append(readings.get(group[i]));
            }
            frames.add(frame.toString());
        }
        return frames;
    }

    /** Sends a whole group as notifications of FF22. */
    public void sendGroup(Map<String, String> readings) {
        for (String frame : frames(readings)) send(frame);
    }

    public void send(String frame) {
        byte[] value = frame.getBytes(StandardCharsets.UTF_8);
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** The station drops the link, as when it is switched off. */
    public void powerOff() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }
}
