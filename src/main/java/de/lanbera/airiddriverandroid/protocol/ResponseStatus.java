package de.lanbera.airiddriverandroid.protocol;

/**
 * The first byte of every response; its ordinal is the byte value.
 */
public enum ResponseStatus {
    Success,
    NoCard,
    Error;

    /**
     * @return the status with that byte value, Error for an unknown one
     */
    public static ResponseStatus parse(byte value) {
        return value >= 0 && value < values().length ? values()[value] : Error;
    }
}
