package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdTerminalFactory;
import de.lanbera.airiddriverandroid.ContextHolder;

/**
 * Hands out the {@link CardTerminals} of its provider.
 */
public final class TerminalFactory {

    private final TerminalFactorySpi spi;

    private TerminalFactory(TerminalFactorySpi spi) {
        this.spi = spi;
    }

    /**
     * @return a factory for the AirID terminals reachable from the given context
     */
    public static TerminalFactory getInstanceAirId(Context context) {
        return new TerminalFactory(new AirIdTerminalFactory(new ContextHolder(context)));
    }

    public CardTerminals terminals() {
        return spi.getTerminals();
    }
}
