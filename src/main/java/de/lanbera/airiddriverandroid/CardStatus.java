/*
 * Maps a status byte from the device to a constant. Bytes with no constant are logged and become
 * Unknown, and only KnownIn counts as a present card.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

public enum CardStatus {
    Unknown(null),
    Out(1),
    UnknownIn(2),
    KnownIn(6);

    /**
     * Null for Unknown, so parse never matches it directly.
     */
    private final Byte value;

    CardStatus(Integer value) {
        this.value = value == null ? null : value.byteValue();
    }

    @NonNull
    public static CardStatus parse(byte value) {
        for (CardStatus e : CardStatus.values()) {
            // Compared as a byte: 6 gives KnownIn, 2 gives UnknownIn, and 2 is not present.
            if (e.value != null && e.value == value)
                return e;
        }
        Log.e(CardStatus.class.getSimpleName(), "unknown value: "+value);
        return Unknown;
    }

    public boolean isPresent() {
        return this == KnownIn;
    }
}
