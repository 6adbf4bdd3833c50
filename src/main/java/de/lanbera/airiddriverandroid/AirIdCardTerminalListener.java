/*
 * Callbacks through which a terminal's owner follows reader state and connection progress.
 */
package de.lanbera.airiddriverandroid;

import android.util.SparseArray;

/**
 * Receives the events of one {@link AirIdCardTerminal}, on the thread that caused them.
 */
public interface AirIdCardTerminalListener {

    void onBatteryLevelChanged(short value);

    void onUsbCableStatusChanged(short value);

    void onDeviceDescriptorReceived(DeviceDescriptor descriptor);

    void onCardOSChanged(CardType value);

    void onSignalStrengthChanged(short value);

    void onCardStatusChanged(CardStatus cardStatus);

    void onEncryptionStatusChanged(AirIdSettings.Encryption value);

    void onBondedDevicesChanged(SparseArray<String> bondedDevices, int preferredDeviceIndex);

    /**
     * openConnection calls this once the link is open and before keys are sent; onKeysExchanged
     * follows with the result, and false ends the open with a CardException.
     */
    void onExchangingKeys();

    void onKeysExchanged(boolean success);

    void onError(String value);
}
