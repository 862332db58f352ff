/*
 * Wraps the platform BLE scanner and hands every scan result to a single DeviceFoundCallback as
 * device, RSSI and raw advertisement bytes. Batched results are passed on one at a time through
 * the same path. parseScanRecord then splits those raw bytes into a Bundle of name, manufacturer
 * data and service UUIDs. A scan must be stopped with the same instance, because stopping matches
 * the callback object that started it.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BluetoothLeScannerによるスキャンクラス.
 */
final class BleScanner {
    private static final String TAG = "h";

    interface DeviceFoundCallback {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    private final DeviceFoundCallback callback;

    /**
     * Kept in a field because stopScan has to pass the same ScanCallback instance that startScan
     * registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is passed on with a null byte array instead of being
            // dropped.
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            callback.onDeviceFound(result.getDevice(), result.getRssi(), record);
        }

        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public final void onScanFailed(int errorCode) {
            // A scan failure is only logged; the callback is not told about it.
            BleLogger.warning(TAG, "onScanFailed", errorCode);
        }
    };

    private BleScanner(DeviceFoundCallback callback) {
        this.callback = callback;
    }

    static BleScanner create(DeviceFoundCallback callback) {
        return new BleScanner(callback);
    }

    /**
     * Throws IllegalStateException when there is no adapter or it is not on.
     */
    void startScan(BluetoothAdapter adapter, List<ScanFilter> filters, int scanMode) {
        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // Filters and settings go straight to the platform; scanMode is expected to be one of the
        // ScanSettings SCAN_MODE constants.
        getScanner(adapter).startScan(filters, settings, scanCallback);
    }

    void stopScan(BluetoothAdapter adapter) {
        getScanner(adapter).stopScan(scanCallback);
    }

    private static BluetoothLeScanner getScanner(BluetoothAdapter adapter) {
        // getBluetoothLeScanner returns null while Bluetooth is off, so both a null adapter and a
        // disabled one end in the exception.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("BluetoothLeScanner is not available");
        }
        return scanner;
    }

    /**
     * Splits the advertisement into its AD structures: "localName" (complete or shortened name),
     * "MSD" (manufacturer specific data, company id included) and "serviceUuids" (the advertised
     * service UUIDs as strings). A null record gives an empty Bundle; parsing stops at a malformed
     * structure.
     */
    static Bundle parseScanRecord(byte[] scanRecord) {
        Bundle datas = new Bundle();
        ArrayList<String> serviceUuids = new ArrayList<>();
        int pos = 0;
        // Each AD structure is a length byte, a type byte, then length-1 data bytes; the loop
        // needs at least the length and type bytes to still be inside the record.
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // A zero length or a structure running past the end of the record ends parsing;
            // structures already read are kept.
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length);
            switch (type) {
                case 0x02:
                case 0x03:
                    for (int i = 0; i + 1 < data.length; i += 2) {
                        // A 16-bit UUID is stored little-endian and is placed into the Bluetooth
                        // base UUID. For example, bytes 0D 18 give 0x180D and
                        // "0000180d-0000-1000-8000-00805f9b34fb".
                        int uuid16 = (data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8);
                        serviceUuids.add(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", uuid16));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (int i = 0; i + 15 < data.length; i += 16) {
                        long lsb = 0;
                        long msb = 0;
                        // The 128-bit UUID is also little-endian: data[i..i+7] becomes the low
                        // half, with data[i] as its lowest byte, and data[i+8..i+15] becomes the
                        // high half.
                        for (int j = 7; j >= 0; j--) {
                            lsb = (lsb << 8) | (data[i + j] & 0xFF);
                            msb = (msb << 8) | (data[i + 8 + j] & 0xFF);
                        }
                        serviceUuids.add(new UUID(msb, lsb).toString());
                    }
                    break;
                case 0x08:
                case 0x09:
                    // When both a shortened and a complete name appear, the later structure
                    // overwrites the earlier one; the same applies to several manufacturer data
                    // blocks.
                    datas.putString("localName", new String(data, java.nio.charset.StandardCharsets.UTF_8));
                    break;
                case 0xFF:
                    datas.putByteArray("MSD", data);
                    break;
                default:
                    break;
            }
            pos += 1 + length;
        }
        // serviceUuids is always present, even when it is empty, so callers can read the list
        // without a null check.
        datas.putStringArrayList("serviceUuids", serviceUuids);
        return datas;
    }
}
