package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.CommandCode;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;

import java.util.concurrent.TimeUnit;

/**
 * A reader reached over Bluetooth LE. The card status comes from the reader when the connection
 * opens and with every change after that; the waits and connect rely on it.
 */
public class AirIdCardTerminal extends CardTerminal {

    private static final String TAG = AirIdCardTerminal.class.getSimpleName();

    private final BluetoothDevice device;
    private final AirIdConnection connection;

    private volatile AirIdCardTerminalListener listener;

    /**
     * Guarded by this instance, which is also notified on every change and when the connection
     * closes.
     */
    private CardStatus cardStatus = CardStatus.Unknown;
    private AirIdCard card;

    public AirIdCardTerminal(Context context, BluetoothDevice device) {
        this.device = device;
        this.connection = new AirIdConnection(context, device, this);
    }

    @Override
    public String getName() {
        return device.getName();
    }

    public void setTerminalListener(AirIdCardTerminalListener listener) {
        this.listener = listener;
    }

    public void setRssi(int rssi) {
        AirIdCardTerminalListener l = listener;
        if (l != null) {
            l.onSignalStrengthChanged((short) rssi);
        }
    }

    public boolean isPaired() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Connects to the reader, exchanges keys and reads the card status.
     *
     * @param timeoutMillis limit for each step of connecting, 0 for none
     * @throws CardException when any step fails; the connection is closed again
     */
    public void openConnection(int timeoutMillis) throws CardException {
        try {
            connection.open(timeoutMillis);
            AirIdCardTerminalListener l = listener;
            if (l != null) {
                l.onExchangingKeys();
            }
            boolean exchanged = connection.exchangeKeys();
            if (l != null) {
                l.onKeysExchanged(exchanged);
            }
            if (!exchanged) {
                throw new CardException("Key exchange failed");
            }
            Response response = sendCommand(CommandCode.GetCardStatus, new byte[0]);
            if (response == null || response.status != ResponseStatus.Success || response.data.length != 1) {
                throw new CardException("Get card status failed");
            }
            onCardStatus(CardStatus.parse(response.data[0]));
        } catch (CardException e) {
            connection.close();
            throw e;
        }
    }

    public void closeConnection() {
        connection.close();
    }

    /**
     * Keeps the connection from opening again.
     */
    public void release() {
        connection.release();
    }

    public AirIdConnection getConnection() {
        return connection;
    }

    /**
     * @return the answer, or null when there is none
     */
    public Response sendCommand(CommandCode code, byte[] payload) {
        return connection.send(code.createCommand(payload));
    }

    /**
     * @return the ranges stored in the reader, or null when they could not be read
     */
    public WorkingTimeRanges getWorkingTimeRanges() {
        Response response = sendCommand(CommandCode.GetWorkingTimeRanges, new byte[0]);
        if (response == null || response.status != ResponseStatus.Success) {
            Log.e(TAG, "failed to get workingtimeranges: " + (response == null ? "null" : response.status));
            return null;
        }
        WorkingTimeRanges ranges = new WorkingTimeRanges(this);
        return ranges.parse(response.data) ? ranges : null;
    }

    /**
     * Powers up the card in the reader.
     *
     * @throws CardException when there is no card or it gives no ATR
     */
    @Override
    public Card connect(String protocol) throws CardException {
        synchronized (this) {
            if (!cardStatus.isPresent()) {
                throw new CardException("No card present");
            }
        }
        // The reset runs outside the monitor, so status changes are not held up by it.
        AirIdCard connected = new AirIdCard(this, protocol);
        synchronized (this) {
            card = connected;
        }
        return connected;
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    private synchronized boolean waitForCard(boolean present, long timeout) throws CardException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        while (true) {
            if (!connection.isOpen()) {
                throw new CardException("Connection closed");
            }
            if (cardStatus.isPresent() == present) {
                return true;
            }
            long left = end - System.nanoTime();
            try {
                if (timeout == 0) {
                    wait();
                } else if (left > 0) {
                    TimeUnit.NANOSECONDS.timedWait(this, left);
                } else {
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("Interrupted");
            }
        }
    }

    void onCardStatus(CardStatus status) {
        AirIdCard pulled = null;
        synchronized (this) {
            if (!status.isPresent()) {
                pulled = card;
                card = null;
            }
            cardStatus = status;
            notifyAll();
        }
        if (pulled != null) {
            pulled.markDisconnected();
        }
        AirIdCardTerminalListener l = listener;
        if (l != null) {
            l.onCardStatusChanged(status);
        }
    }

    synchronized void onConnectionClosed() {
        cardStatus = CardStatus.Unknown;
        notifyAll();
    }

    synchronized void onCardDisconnected(AirIdCard disconnected) {
        if (card == disconnected) {
            card = null;
        }
    }
}
