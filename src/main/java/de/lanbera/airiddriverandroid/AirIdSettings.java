package de.lanbera.airiddriverandroid;

/**
 * Settings of a reader as reported to an {@link AirIdCardTerminalListener}.
 */
public final class AirIdSettings {

    public enum Encryption {
        None,
        Aes
    }

    private AirIdSettings() {
    }
}
