/*
 * Lists the terminals of a factory for a given State, and waits with a timeout for a change among
 * them; both calls may throw CardException.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.List;

/**
 * The set of terminals a {@link TerminalFactory} offers.
 */
public abstract class CardTerminals {

    public enum State {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    public abstract List<CardTerminal> list(State state) throws CardException;

    public abstract boolean waitForChange(long timeout) throws CardException;
}
