/*
 * Holds a card's answer-to-reset bytes, copying them on construction and on every read.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * The answer-to-reset of a card.
 */
public final class ATR {

    private final byte[] atr;

    public ATR(byte[] atr) {
        this.atr = atr.clone();
    }

    public byte[] getBytes() {
        return atr.clone();
    }
}
