package de.lanbera.airiddriverandroid;

/**
 * Receives the results of {@link AirIdCardTerminals#startScan(AirIdScanListener, de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode...)}.
 */
public interface AirIdScanListener {

    /**
     * Called for every sighting; the same device always comes as the same instance.
     */
    void onDeviceFound(AirIdCardTerminal device);

    void onScanStopped();

    void onScanFailed(int status);
}
