package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A command APDU as sent to the card.
 */
public final class CommandAPDU {

    private final byte[] apdu;

    public CommandAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
