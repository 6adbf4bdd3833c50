package de.lanbera.airiddriverandroid.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public final class BluetoothLowEnergyUtil {

    private BluetoothLowEnergyUtil() {
    }

    /**
     * @return the device's Bluetooth adapter, or null when it has none
     */
    public static BluetoothAdapter getAdapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
