package de.lanbera.airiddriverandroid.protocol;

import java.util.Arrays;

/**
 * The reader's answer to a {@link Command}: one status byte, then the data.
 */
public class Response {

    public final ResponseStatus status;
    public final byte[] data;

    public Response(ResponseStatus status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    /**
     * @param bytes the status byte followed by the data, at least one byte
     */
    public static Response parse(byte[] bytes) {
        return new Response(ResponseStatus.parse(bytes[0]), Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.length + 1];
        bytes[0] = (byte) status.ordinal();
        System.arraycopy(data, 0, bytes, 1, data.length);
        return bytes;
    }
}
