package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A logical channel to a {@link Card} that exchanges APDUs.
 */
public abstract class CardChannel {

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;
}
