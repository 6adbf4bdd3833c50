package de.lanbera.airiddriverandroid;

/**
 * The operating system of the card in a reader, as reported to
 * {@link AirIdCardTerminalListener#onCardOSChanged(CardType)}. This reader protocol reports none.
 */
public final class CardType {

    private CardType() {
    }
}
