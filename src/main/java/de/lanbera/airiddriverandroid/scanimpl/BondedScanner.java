/*
 * Reports the already bonded Bluetooth LE devices whose name starts with "AirID" in one
 * synchronous pass, then reports a non-manual stop at once.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

final class BondedScanner extends AirIdCardTerminalScanner {

    BondedScanner(@NonNull Context context, @NonNull ScanListener callback) {
        super(context, callback);
    }

    @Override
    synchronized boolean startScan() {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null && device.getName().startsWith("AirID"))
                callback.onDeviceFound(device, null, null, 0);
        }
        stopScan(false);
        // Returning false keeps start() from scheduling the 3-second timeout; the stop was already
        // reported, so in a chain the next scanner starts right away.
        return false;
    }

    @Override
    synchronized void stopScan(boolean manually) {
        callback.onScanStopped(manually);
    }
}
