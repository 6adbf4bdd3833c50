package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Thrown when a card or terminal operation fails.
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }
}
