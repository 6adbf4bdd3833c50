package de.lanbera.airiddriverandroid.smartcardio;

import java.util.Arrays;

/**
 * A response APDU: the data followed by the two status bytes SW1 and SW2.
 */
public final class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    /**
     * @return SW1 and SW2 as one value, for example 0x9000
     */
    public int getSW() {
        return (apdu[apdu.length - 2] & 0xff) << 8 | (apdu[apdu.length - 1] & 0xff);
    }
}
