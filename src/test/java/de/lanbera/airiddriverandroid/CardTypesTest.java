/*
 * Robolectric tests that pin the mapping of reader numbers to CardType2 and of status bytes to
 * CardStatus, and which status counts as a card present.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTypesTest {

    @Test
    public void readerTypesComeFromTheirNumbersNarrowestFirst() {
        // The expected mapping is: prefix 00 gives GoID, 7 gives AirIDMini, 8 gives AirIDMicro,
        // and 1234567890 gives AirIDClassic. Eleven digits or a letter give Unknown.
        assertEquals(CardType2.GoID, CardType2.fromNumber("0012345678"));
        assertEquals(CardType2.AirIDMini, CardType2.fromNumber("7123456789"));
        assertEquals(CardType2.AirIDMicro, CardType2.fromNumber("8123456789"));
        assertEquals(CardType2.AirIDClassic, CardType2.fromNumber("1234567890"));
        assertEquals(CardType2.Unknown, CardType2.fromNumber("71234567890"));
        assertEquals(CardType2.Unknown, CardType2.fromNumber("712345678a"));
        assertEquals("AirID Mini", CardType2.AirIDMini.toString());
    }

    @Test
    public void cardStatusBytesParseAndOnlyAKnownCardIsPresent() {
        // Bytes 1, 2 and 6 give Out, UnknownIn and KnownIn, and 0 gives Unknown. Only KnownIn
        // counts as present.
        assertEquals(CardStatus.Out, CardStatus.parse((byte) 1));
        assertEquals(CardStatus.UnknownIn, CardStatus.parse((byte) 2));
        assertEquals(CardStatus.KnownIn, CardStatus.parse((byte) 6));
        assertEquals(CardStatus.Unknown, CardStatus.parse((byte) 0));
        assertTrue(CardStatus.KnownIn.isPresent());
        assertFalse(CardStatus.UnknownIn.isPresent() || CardStatus.Out.isPresent() || CardStatus.Unknown.isPresent());
    }
}
