package de.lanbera.airiddriverandroid.protocol;

import java.util.Arrays;

/**
 * A request to the reader: one code byte, then the payload.
 */
public class Command {

    public final byte code;
    public final byte[] payload;

    public Command(byte code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }

    /**
     * @param bytes the code byte followed by the payload, at least one byte
     */
    public static Command parse(byte[] bytes) {
        return new Command(bytes[0], Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[payload.length + 1];
        bytes[0] = code;
        System.arraycopy(payload, 0, bytes, 1, payload.length);
        return bytes;
    }
}
