/*
 * Callbacks through which a scanner reports found devices, failures with their code, and stops.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {

    void onScanFailed(int code);

    void onDeviceFound(BluetoothDevice device, Integer rssi, byte[] scanRecord, long nanos);

    void onScanStopped(boolean manually);
}
