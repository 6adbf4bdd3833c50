package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.protocol.Command;

/**
 * The commands for the card in the reader.
 */
public enum CardCommandCode {
    /**
     * Powers the card up. Data: its ATR.
     */
    Reset(0x10),
    /**
     * Powers the card down.
     */
    Shutdown(0x11),
    /**
     * Payload: a command APDU. Data: the card's response APDU.
     */
    Transmit(0x12);

    private final byte code;

    CardCommandCode(int code) {
        this.code = (byte) code;
    }

    public Command createCommand(byte[] payload) {
        return new Command(code, payload);
    }
}
