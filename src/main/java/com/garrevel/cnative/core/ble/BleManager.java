package com.garrevel.cnative.core.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garrevel.cnative.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BleManager {
    public static final class DeviceItem {
        public final BluetoothDevice device;
        public final String name;
        public final String address;
        public final int rssi;

        public DeviceItem(BluetoothDevice device, String name, String address, int rssi) {
            this.device = device;
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }
    }

    public interface Listener {
        void onState(BleState state, String message);
        void onScanList(List<DeviceItem> items);
        void onNotifyReady(BluetoothDevice device);
        void onRawNotify(String raw);
    }

    private static final long SCAN_TIMEOUT_MS = 12_000;
    private static final long DISCONNECT_TIMEOUT_MS = 2_500;
    private static final String TARGET_NAME = "XM-000";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final Map<String, DeviceItem> found = new LinkedHashMap<>();

    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGatt disconnectTarget;
    private BluetoothGattCharacteristic subscribedCharacteristic;
    private BluetoothDevice connectedDevice;
    private boolean scanning = false;
    private volatile BleState state = BleState.DISCONNECTED;

    private final Runnable scanTimeout = this::stopScan;
    private final Runnable disconnectTimeout = () -> {
        BluetoothGatt pending = disconnectTarget;
        disconnectTarget = null;
        if (pending != null && pending == gatt) {
            forceClose(pending);
            emitState(BleState.DISCONNECTED, "蓝牙已断开");
        }
    };

    public BleManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bm == null ? null : bm.getAdapter();
    }

    public BleState getState() { return state; }
    public boolean isBluetoothEnabled() { return adapter != null && adapter.isEnabled(); }
    public boolean isConnected() { return state == BleState.READY; }
    public BluetoothDevice connectedDevice() { return connectedDevice; }

    public void startScan() {
        if (!hasScanPermission()) {
            emitState(BleState.ERROR, "缺少蓝牙扫描权限");
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            emitState(BleState.ERROR, "请先开启手机蓝牙");
            return;
        }
        stopScanInternal(false);
        found.clear();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            emitState(BleState.ERROR, "无法获取 BLE 扫描器");
            return;
        }
        scanning = true;
        scanner.startScan(scanCallback);
        emitState(BleState.SCANNING, "正在搜索附近设备");
        main.removeCallbacks(scanTimeout);
        main.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    public void stopScan() {
        boolean active = scanning || state == BleState.SCANNING;
        stopScanInternal(false);
        if (active) emitState(BleState.DISCONNECTED, "已停止扫描");
    }

    private void stopScanInternal(boolean emitList) {
        main.removeCallbacks(scanTimeout);
        if (scanning && scanner != null && hasScanPermission()) {
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
        scanning = false;
        if (emitList || !found.isEmpty()) emitList();
    }

    public synchronized void connect(DeviceItem item) {
        if (item == null || item.device == null) {
            emitState(BleState.ERROR, "蓝牙设备无效");
            return;
        }
        stopScanInternal(false);
        closeCurrentGattQuietly();
        if (!hasConnectPermission()) {
            emitState(BleState.ERROR, "缺少蓝牙连接权限");
            return;
        }
        connectedDevice = null;
        subscribedCharacteristic = null;
        emitState(BleState.CONNECTING, "正在连接 " + item.name);
        try {
            gatt = item.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) emitState(BleState.ERROR, "无法创建 GATT 连接");
        } catch (Exception e) {
            gatt = null;
            emitState(BleState.ERROR, "GATT 连接失败");
        }
    }

    public void disconnect(boolean emitState) {
        stopScanInternal(false);
        BluetoothGatt current = gatt;
        if (current == null) {
            connectedDevice = null;
            subscribedCharacteristic = null;
            if (emitState) emitState(BleState.DISCONNECTED, "蓝牙已断开");
            else state = BleState.DISCONNECTED;
            return;
        }
        main.removeCallbacks(disconnectTimeout);
        disconnectTarget = current;
        if (emitState) emitState(BleState.DISCONNECTING, "正在断开蓝牙");
        else state = BleState.DISCONNECTING;
        try {
            if (subscribedCharacteristic != null && hasConnectPermission()) {
                current.setCharacteristicNotification(subscribedCharacteristic, false);
            }
        } catch (Exception ignored) {}
        try {
            current.disconnect();
            main.postDelayed(disconnectTimeout, DISCONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            disconnectTarget = null;
            forceClose(current);
            if (emitState) emitState(BleState.DISCONNECTED, "蓝牙已断开");
            else state = BleState.DISCONNECTED;
        }
    }

    public void close() {
        main.removeCallbacks(scanTimeout);
        main.removeCallbacks(disconnectTimeout);
        stopScanInternal(false);
        BluetoothGatt current = gatt;
        if (current != null) forceClose(current);
        state = BleState.DISCONNECTED;
    }

    private void add(ScanResult result) {
        if (!scanning) return;
        BluetoothDevice device = result.getDevice();
        String raw = "";
        try {
            raw = device.getName();
        } catch (Exception ignored) {}
        if ((raw == null || raw.trim().isEmpty()) && result.getScanRecord() != null) {
            raw = result.getScanRecord().getDeviceName();
        }
        if (raw == null || raw.trim().isEmpty()) raw = "Unknown BLE";
        DeviceItem item = new DeviceItem(device, raw, device.getAddress(), result.getRssi());
        if (TARGET_NAME.equalsIgnoreCase(raw.trim())) {
            found.clear();
            found.put(device.getAddress(), item);
            stopScanInternal(true);
            return;
        }
        found.put(device.getAddress(), item);
        emitList();
    }

    private void emitList() {
        List<DeviceItem> list = new ArrayList<>(found.values());
        list.sort(Comparator.comparingInt((DeviceItem i) -> priority(i.name))
                .thenComparing((a, b) -> Integer.compare(b.rssi, a.rssi)));
        main.post(() -> listener.onScanList(list));
    }

    private int priority(String name) {
        String n = name == null ? "" : name.toUpperCase();
        if (TARGET_NAME.equals(n)) return 0;
        if (n.contains("XM")) return 1;
        if (n.contains("GARREVEL")) return 2;
        return n.contains("UNKNOWN") ? 4 : 3;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) { add(result); }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) add(result);
        }
        @Override public void onScanFailed(int errorCode) {
            scanning = false;
            main.removeCallbacks(scanTimeout);
            emitState(BleState.ERROR, "扫描失败：" + errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try { g.close(); } catch (Exception ignored) {}
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failAndClose(g, "GATT 连接失败：" + status);
                    return;
                }
                connectedDevice = g.getDevice();
                emitState(BleState.DISCOVERING, "已连接，正在发现服务");
                try {
                    if (!hasConnectPermission() || !g.discoverServices()) {
                        failAndClose(g, "无法开始 GATT 服务发现");
                    }
                } catch (Exception e) {
                    failAndClose(g, "GATT 服务发现失败");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                main.removeCallbacks(disconnectTimeout);
                disconnectTarget = null;
                forceClose(g);
                emitState(BleState.DISCONNECTED, "蓝牙已断开");
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || state == BleState.DISCONNECTING) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failAndClose(g, "GATT 服务发现失败：" + status);
                return;
            }
            BluetoothGattCharacteristic ff22 = findNotify(g);
            if (ff22 == null) {
                failAndClose(g, "未找到 FF22 或可用 Notify 特征");
                return;
            }
            subscribedCharacteristic = ff22;
            subscribe(g, ff22);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt || state == BleState.DISCONNECTING) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothDevice device = g.getDevice();
                connectedDevice = device;
                emitState(BleState.READY, "蓝牙已连接");
                main.post(() -> listener.onNotifyReady(device));
            } else {
                failAndClose(g, "Notify 订阅失败：" + status);
            }
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (g == gatt && state == BleState.READY) emitRaw(characteristic.getValue());
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (g == gatt && state == BleState.READY) emitRaw(value);
        }
    };

    // Prefers the FF22 characteristic; otherwise falls back to the first notify/indicate one.
    private BluetoothGattCharacteristic findNotify(BluetoothGatt g) {
        BluetoothGattCharacteristic fallback = null;
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int p = c.getProperties();
                if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) continue;
                if (c.getUuid().toString().equalsIgnoreCase(AppConfig.FF22_UUID)) return c;
                if (fallback == null) fallback = c;
            }
        }
        return fallback;
    }

    private void subscribe(BluetoothGatt g, BluetoothGattCharacteristic c) {
        if (!hasConnectPermission()) {
            failAndClose(g, "缺少蓝牙连接权限");
            return;
        }
        boolean local = false;
        try { local = g.setCharacteristicNotification(c, true); } catch (Exception ignored) {}
        if (!local) {
            failAndClose(g, "无法启用 Notify");
            return;
        }
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (cccd == null) {
            failAndClose(g, "Notify 特征缺少 CCCD");
            return;
        }
        byte[] value = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, value);
            } else {
                cccd.setValue(value);
                g.writeDescriptor(cccd);
            }
        } catch (Exception e) {
            failAndClose(g, "Notify 订阅失败");
        }
    }

    private void failAndClose(BluetoothGatt g, String message) {
        forceClose(g);
        emitState(BleState.ERROR, message);
    }

    private void closeCurrentGattQuietly() {
        main.removeCallbacks(disconnectTimeout);
        disconnectTarget = null;
        BluetoothGatt current = gatt;
        if (current != null) forceClose(current);
        connectedDevice = null;
        subscribedCharacteristic = null;
    }

    private synchronized void forceClose(BluetoothGatt g) {
        try { g.close(); } catch (Exception ignored) {}
        if (gatt == g) gatt = null;
        connectedDevice = null;
        subscribedCharacteristic = null;
    }

    private void emitRaw(byte[] value) {
        if (value == null || value.length == 0) return;
        String raw = new String(value, StandardCharsets.UTF_8).replace("\u0000", "").trim();
        if (!raw.isEmpty()) main.post(() -> listener.onRawNotify(raw));
    }

    private void emitState(BleState next, String message) {
        state = next;
        main.post(() -> listener.onState(next, message));
    }

    private boolean hasScanPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}
