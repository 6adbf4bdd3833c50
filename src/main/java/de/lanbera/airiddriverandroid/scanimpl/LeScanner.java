/*
 * Scans for AirID terminals with the pre-Lollipop startLeScan API, filtered by the GATT service
 * UUID, and passes each advertisement straight to the listener; the synchronized scanning flag
 * refuses a second start and makes stopScan act only once per started scan.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Build;

import de.lanbera.airiddriverandroid.protocol.GattUuids;

import java.util.UUID;

@Deprecated
@TargetApi(Build.VERSION_CODES.KITKAT)
final class LeScanner extends AirIdCardTerminalScanner implements BluetoothAdapter.LeScanCallback {

    private boolean scanning = false;

    public LeScanner(Context context, ScanListener callback) {
        super(context, callback);
    }

    @Override
    synchronized boolean startScan() {
        if (scanning)
            return false;
        if (!adapter.startLeScan(new UUID[]{GattUuids.SERVICE_UUID}, this)) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        } else {
            scanning = true;
        }
        // Returns false after a failure, so no stop timeout is scheduled.
        return scanning;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // This API gives no timestamp, so the receive time is taken with System.nanoTime().
        callback.onDeviceFound(device, rssi, scanRecord, System.nanoTime());
    }

    @Override
    synchronized void stopScan(boolean manually) {
        if (!scanning)
            return;
        adapter.stopLeScan(this);
        callback.onScanStopped(manually);
        scanning = false;
    }
}
