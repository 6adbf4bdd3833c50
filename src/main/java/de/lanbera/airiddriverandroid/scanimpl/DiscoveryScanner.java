/*
 * Finds AirID terminals through classic Bluetooth discovery: a broadcast receiver registered for
 * ACTION_FOUND reports LE-type devices whose name has the "AirID" prefix, and stopScan unregisters
 * it and cancels discovery. The scanning flag, read and written only in the synchronized methods,
 * makes sure only a successful start leads to a stop report.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class DiscoveryScanner extends AirIdCardTerminalScanner {

    private boolean scanning = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null && device.getName().startsWith("AirID")) {
                    // The RSSI is null when the broadcast carries none; the short default is never
                    // reached because hasExtra was checked first, and nanos is 0 because no
                    // timestamp is available here.
                    Integer rssi = intent.hasExtra(BluetoothDevice.EXTRA_RSSI) ?
                            // Get the RSSI value
                            Integer.valueOf(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -80)) :
                            null;
                    callback.onDeviceFound(device, rssi, null, 0);
                }
            }
        }
    };

    public DiscoveryScanner(Context context, ScanListener callback) {
        super(context, callback);
    }

    private IntentFilter createFilter() {
        return new IntentFilter(BluetoothDevice.ACTION_FOUND);
    }


    @Override
    synchronized boolean startScan() {
        context.registerReceiver(receiver, createFilter());
        // On failure the receiver is removed again and false is returned, so start() schedules no
        // timeout, and in a chain onScanFailed starts the scanner before this one.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return false;
        }
        scanning = true;
        return true;
    }

    @Override
    synchronized void stopScan(boolean manually) {
        // Stops and reports each started scan once, also when discovery already ended by itself.
        if (scanning) {
            scanning = false;
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so cancelling discovery still runs.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException iae) {
                // already unregistered
            }
            // A failed cancel is reported as onScanFailed instead of onScanStopped, also for a
            // manual stop.
            if (!adapter.cancelDiscovery()) {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            } else {
                callback.onScanStopped(manually);
            }
        }
    }
}
