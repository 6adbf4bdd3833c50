package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A card reader.
 */
public abstract class CardTerminal {

    public abstract String getName();

    public abstract Card connect(String protocol) throws CardException;

    /**
     * @param timeout milliseconds to wait, 0 waits without limit
     * @return true when a card is present, false when the timeout passed
     */
    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    /**
     * @param timeout milliseconds to wait, 0 waits without limit
     * @return true when no card is present, false when the timeout passed
     */
    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
