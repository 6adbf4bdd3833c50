package de.lanbera.airiddriverandroid.smartcardio;

/**
 * The provider behind a {@link TerminalFactory}.
 */
public abstract class TerminalFactorySpi {

    protected abstract CardTerminals getTerminals();
}
