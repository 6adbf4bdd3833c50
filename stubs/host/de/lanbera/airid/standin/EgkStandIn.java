/*
 * Stand-in for a German health card (eGK), a card this project cannot hold. It answers the APDUs
 * of the eGK's application DF.HCA from the PD and VD XML it is given, packed as the card packs them.
 */
package de.lanbera.airid.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * EF.PD is the 2-byte length of the gzipped PD XML, then that; EF.VD is the 2-byte first and last
 * offsets of the gzipped VD XML and of the GVD (empty here), then the gzipped VD XML.
 */
public class EgkStandIn {

    private static final byte[] ATR = {0x3B, (byte) 0xD3, (byte) 0x96, (byte) 0xFF, (byte) 0x81, (byte) 0xB1, (byte) 0xFE, 0x45, 0x1F, 0x07, (byte) 0x80, (byte) 0x81, 0x05, 0x2D};
    private static final byte[] SELECT_DF_HCA = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02};

    private final byte[] pd;
    private final byte[] vd;
    private byte[] current;

    /**
     * @param pdXml the personal data, or null for a card without EF.PD
     * @param vdXml the insurance data, or null for a card without EF.VD
     */
    public EgkStandIn(byte[] pdXml, byte[] vdXml) throws IOException {
        if (pdXml == null) {
            pd = null;
        } else {
            byte[] packed = gzip(pdXml);
            pd = concat(u16(packed.length), packed);
        }
        if (vdXml == null) {
            vd = null;
        } else {
            byte[] packed = gzip(vdXml);
            int end = 8 + packed.length - 1;
            vd = concat(concat(u16(8), u16(end)), concat(concat(u16(end + 1), u16(end)), packed));
        }
    }

    public byte[] atr() {
        return ATR.clone();
    }

    /**
     * @return the response APDU
     */
    public synchronized byte[] transmit(byte[] apdu) {
        if (Arrays.equals(apdu, SELECT_DF_HCA)) {
            current = null;
            return u16(0x9000);
        }
        if (apdu.length != 5 || apdu[0] != 0x00 || apdu[1] != (byte) 0xB0) {
            return u16(0x6D00);
        }
        int p1 = apdu[2] & 0xff;
        int offset = apdu[3] & 0xff;
        int le = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
        if ((p1 & 0x80) != 0) {
            // READ BINARY with a short file identifier selects that file.
            current = (p1 & 0x1f) == 1 ? pd : (p1 & 0x1f) == 2 ? vd : null;
            if (current == null) {
                return u16(0x6A82);
            }
        } else if (current == null) {
            return u16(0x6986);
        } else {
            offset |= p1 << 8;
        }
        if (offset >= current.length) {
            return u16(0x6B00);
        }
        int count = Math.min(le, current.length - offset);
        return concat(Arrays.copyOfRange(current, offset, offset + count), u16(count < le ? 0x6282 : 0x9000));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
