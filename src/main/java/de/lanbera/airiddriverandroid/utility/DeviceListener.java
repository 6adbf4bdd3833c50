package de.lanbera.airiddriverandroid.utility;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.Card;

/**
 * Receives the steps of a {@link DeviceConnector}. Every method except onDetached is called on the
 * connector's thread.
 */
public interface DeviceListener {

    void onStarted();

    void onScanning(String name);

    void onFound(AirIdCardTerminal terminal);

    void onPairing(AirIdCardTerminal terminal);

    void onPairingFailed(AirIdCardTerminal terminal);

    void onConnected(AirIdCardTerminal terminal);

    void onCardInserted(AirIdCardTerminal terminal, Card card);

    void onCardRemoved(AirIdCardTerminal terminal);

    void onDisconnected(AirIdCardTerminal terminal);

    void onLost(AirIdCardTerminal terminal);

    /**
     * @param userHint true after stop(), false when the connector stopped by itself
     */
    void onStopped(boolean userHint);

    void onDetached();

    void onError(String messageCode);
}
