/*
 * Declares what a connected card offers: its ATR and protocol, a basic or logical channel,
 * exclusive access, control commands and disconnecting, with the last five able to throw
 * CardException.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A smart card connected through a {@link CardTerminal}.
 */
public abstract class Card {

    public abstract ATR getATR();

    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
