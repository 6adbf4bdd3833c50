/*
 * Represents the card in an AirID terminal, driven through the terminal's connection. The
 * constructor sends a Reset command and fails with CardException unless a non-empty ATR comes
 * back, so every instance holds an ATR. One basic channel is created lazily and reused. Logical
 * channels, exclusive access and control commands end in UnsupportedOperationException after the
 * connection checks. disconnect sends Shutdown, notifies the terminal and sets a flag; from then
 * on the channel and command methods throw IllegalStateException.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

class AirIdCard extends Card {

    private static final String TAG = AirIdCard.class.getSimpleName();

    private final AirIdCardTerminal terminal;
    private final String protocol;
    private final ATR atr;

    /**
     * Created on first getBasicChannel call and returned unchanged afterwards.
     */
    private CardChannel basicChannel;
    /**
     * Set by disconnect or markDisconnected and never cleared, so a disconnected instance cannot
     * be reused.
     */
    private boolean disconnected;

    /**
     * Reading the ATR here means construction talks to the device synchronously and fails as a
     * whole if the Reset exchange fails.
     */
    protected AirIdCard(@NonNull AirIdCardTerminal terminal, @NonNull String protocol) throws CardException {
        this.terminal = terminal;
        this.protocol = protocol;
        this.atr = readAtr();
        if (atr == null) {
            throw new CardException("Get ATR failed");
        }
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    @NonNull
    public AirIdCardTerminal getTerminal() {
        return terminal;
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @NonNull
    @Override
    public String getProtocol() {
        return protocol;
    }

    @NonNull
    @Override
    public synchronized CardChannel getBasicChannel() throws IllegalStateException {
        ensureConnected();
        // Lazy creation inside a synchronized method, so concurrent callers all receive the same
        // channel.
        if (basicChannel == null) {
            basicChannel = new AirIdCardChannel(this);
        }
        return basicChannel;
    }

    /**
     * Ensure that this card instance is still connected.
     *
     * @throws IllegalStateException if {@code this.disconnected == true}
     */
    private void ensureConnected() throws IllegalStateException {
        if (disconnected) {
            throw new IllegalStateException("Card disconnected");
        }
    }

    @Override
    public synchronized CardChannel openLogicalChannel() throws CardException, IllegalStateException, UnsupportedOperationException {
        ensureConnected();
        // A released terminal is reported as CardException before the unsupported-operation error
        // is raised.
        if (terminal.getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }
        throw new UnsupportedOperationException("Logical channel not supported");
    }

    @Override
    public synchronized void beginExclusive() throws CardException {
        // The connection check runs first, so a disconnected card gives IllegalStateException
        // rather than UnsupportedOperationException.
        ensureConnected();
        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    @Override
    public synchronized void endExclusive() throws CardException {
        ensureConnected();
        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    @Override
    public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        ensureConnected();
        if (terminal.getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }
        throw new UnsupportedOperationException("Transmit control command not supported");
    }

    @Override
    public synchronized void disconnect(boolean reset) throws CardException {
        // Only the first call has an effect. shutdownCard logs its own failure, and the terminal
        // is notified and the flag set whatever the shutdown outcome.
        if (!disconnected) {
            shutdownCard();
            terminal.onCardDisconnected(this);
            disconnected = true;
        }
    }

    /**
     * Unlike disconnect, sends nothing to the device and does not notify the terminal; a later
     * disconnect call then does nothing.
     */
    synchronized void markDisconnected() {
        this.disconnected = true;
    }

    /**
     * Sends the {@link CardCommandCode#Reset} command to the terminal to read the ATR.
     *
     * @return the ATR upon success, null on error
     */
    private ATR readAtr() {
        ATR atr = null;
        // Reset carries an empty payload; a null response, a non-success status and empty data
        // each count as failure, logged separately.
        Response response = terminal.getConnection().sendCommand(CardCommandCode.Reset, new byte[0]);
        if (response == null) {
            Log.e(TAG, "Get ATR failed");
        } else if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Get ATR failed with status " + response.status);
        }
        else if (response.data == null || response.data.length == 0) {
            Log.e(TAG, "Empty ATR");
        }
        else {
            atr = new ATR(response.data);
        }
        return atr;
    }

    /**
     * @return true if the card was shut down, false otherwise
     */
    private boolean shutdownCard() {
        boolean shutdownResult = false;
        // Built through createCommand and sent with send, whereas readAtr uses the connection's
        // sendCommand shortcut.
        Command command = CardCommandCode.Shutdown.createCommand(new byte[0]);
        Response response = terminal.getConnection().send(command);
        if (response == null) {
            Log.e(TAG, "Shutdown card failed");
        } else if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Shutdown card failed with status " + response.status);
        } else {
            shutdownResult = true;
        }
        return shutdownResult;
    }
}
