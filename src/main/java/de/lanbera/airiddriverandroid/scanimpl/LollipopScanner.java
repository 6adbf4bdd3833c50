/*
 * Scans for AirID terminals with BluetoothLeScanner, matching advertisements by the GATT service
 * UUID in low-latency mode, and forwards every result with its RSSI, raw record and timestamp to
 * the listener. startScan and stopScan are synchronized around the scanning flag, and the one
 * ScanCallback field is passed to start, flush and stop because the scanner API identifies a scan
 * by its callback object.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import de.lanbera.airiddriverandroid.protocol.GattUuids;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends AirIdCardTerminalScanner {

    private boolean scanning = false;

    LollipopScanner(Context context, ScanListener callback) {
        super(context, callback);
    }

    @Override
    synchronized boolean startScan() {
        if (scanning)
            return false;
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(createFilter());
        // startScan gives no immediate result, so true is returned at once and the 3-second
        // timeout is scheduled; failures arrive later through onScanFailed.
        adapter.getBluetoothLeScanner().startScan(filters, createSettings(), scanCallback);
        scanning = true;
        return true;
    }


    private ScanSettings createSettings() {
        // A report delay of 0 delivers results one by one through onScanResult rather than in
        // batches.
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
    }

    private ScanFilter createFilter() {
        return new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(GattUuids.SERVICE_UUID))
                .build();
    }


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // getScanRecord() may be null, in which case null bytes are passed on.
            callback.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                callback.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // scanning stays true after a failure, so a later stopScan still stops and reports.
            callback.onScanFailed(errorCode);
        }
    };



    @Override
    synchronized void stopScan(boolean manually) {
        if (scanning) {
            // Results still buffered by the stack are flushed to the callback before the scan is
            // stopped, so they still reach the listener.
            adapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            // scanning is cleared before the report, so a listener that calls startScan again from
            // onScanStopped is not refused.
            scanning = false;
            callback.onScanStopped(manually);
        }
    }
}
