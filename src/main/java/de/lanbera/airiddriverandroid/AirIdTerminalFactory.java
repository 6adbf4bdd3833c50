package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactorySpi;

/**
 * Owns one AirIdCardTerminals, created at construction from the holder's context.
 */
public class AirIdTerminalFactory extends TerminalFactorySpi
{
    private final ContextHolder config;
    private final AirIdCardTerminals terminals;

    /**
     * Creates a new TerminalFactorySpi based on the given parameter.
     *
     * @param config
     *          provides the context used to initialize the terminals.
     */
    public AirIdTerminalFactory(ContextHolder config) {
        this.config = config;
        terminals = new AirIdCardTerminals(config.getContext());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Unlike AirIdCardTerminals.finalize, an exception from release() is not caught here.
            // super.finalize still runs through the finally block.
            release();
        } finally {
            try {
                super.finalize();
            } catch (Throwable throwable) {
                Log.e("AirIdTerminalFactorySpi", "exception in super.finalize");
            }
        }
    }

    /**
     * Release the resources associated with this instance. Releases all
     * {@link AirIdCardTerminal} instances and stops the scan if still running.
     */
    public void release() {
        terminals.release();
    }

    @Override
    protected CardTerminals getTerminals() {
        // Always the same instance, created in the constructor.
        return terminals;
    }
}
