/*
 * Stand-in for the outside CSP library, which this project cannot obtain. It does the work the app
 * calls it for: it reads the personal data (EF.PD) and the insurance data (EF.VD) of a German
 * health card (eGK) from the application DF.HCA through the card's basic channel and unpacks them.
 */
package de.lanbera.airidcspandroid;

import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the XML documents of an eGK. EF.PD starts with the 2-byte length of the gzipped PD XML
 * that follows it; EF.VD starts with the 2-byte first and last (inclusive) offsets of the gzipped
 * VD XML, then the same for the GVD.
 */
public class CSP {

    private static final byte[] SELECT_DF_HCA = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02};
    private static final int SW_OK = 0x9000;
    private static final int SW_END_REACHED = 0x6282;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;
    private static final int SFI_PD = 1;
    private static final int SFI_VD = 2;
    private static final int CHUNK = 0xF0;

    /**
     * @return the PD XML, or null when the card has no EF.PD
     */
    public static byte[] getEgkPd(Card card) throws CardException, CSPException {
        CardChannel channel = selectHca(card);
        byte[] header = readBinary(channel, 0x80 | SFI_PD, 0, 2);
        if (header == null) {
            return null;
        }
        return gunzip(read(channel, 2, u16(header, 0)));
    }

    /**
     * @return the VD XML, or null when the card has no EF.VD
     */
    public static byte[] getEgkVd(Card card) throws CardException, CSPException {
        CardChannel channel = selectHca(card);
        byte[] header = readBinary(channel, 0x80 | SFI_VD, 0, 8);
        if (header == null) {
            return null;
        }
        int start = u16(header, 0);
        return gunzip(read(channel, start, u16(header, 2) - start + 1));
    }

    /**
     * This stand-in holds nothing between calls, so there is nothing to release.
     */
    public void release() throws CSPException {
    }

    private static CardChannel selectHca(Card card) throws CardException, CSPException {
        CardChannel channel = card.getBasicChannel();
        int sw = channel.transmit(new CommandAPDU(SELECT_DF_HCA)).getSW();
        if (sw != SW_OK) {
            throw new CSPException(String.format("SELECT DF.HCA failed: %04X", sw));
        }
        return channel;
    }

    /**
     * Reads from the file selected last, chunk by chunk.
     */
    private static byte[] read(CardChannel channel, int offset, int length) throws CardException, CSPException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < length) {
            int position = offset + out.size();
            byte[] chunk = readBinary(channel, position >> 8, position & 0xff, Math.min(CHUNK, length - out.size()));
            if (chunk == null || chunk.length == 0) {
                throw new CSPException("File ends at " + position);
            }
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    /**
     * @return the bytes read, or null when the file does not exist
     */
    private static byte[] readBinary(CardChannel channel, int p1, int p2, int le) throws CardException, CSPException {
        ResponseAPDU response = channel.transmit(new CommandAPDU(new byte[]{0x00, (byte) 0xB0, (byte) p1, (byte) p2, (byte) le}));
        switch (response.getSW()) {
            case SW_OK:
            case SW_END_REACHED:
                return response.getData();
            case SW_FILE_NOT_FOUND:
                return null;
            default:
                throw new CSPException(String.format("READ BINARY failed: %04X", response.getSW()));
        }
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }

    private static byte[] gunzip(byte[] data) throws CSPException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new CSPException("Unpacking failed: " + e.getMessage());
        }
    }
}
