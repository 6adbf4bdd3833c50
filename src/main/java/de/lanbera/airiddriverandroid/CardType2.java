/*
 * Classifies a card number string by regular expression, trying constants in declaration order and
 * returning the first match. Order matters: AirIDClassic accepts any ten digits, so "7123456789"
 * matches AirIDMini first and "0012345678" matches GoID first. "123" matches only Unknown.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public enum CardType2 {
    GoID("GoID", "^00\\d{8}?$"),
    AirIDMini("AirID Mini", "^7\\d{9}?$"),
    AirIDMicro("AirID Micro", "^8\\d{9}?$"),
    AirIDClassic("AirID", "^\\d{10}?$"),
    Unknown("Unknown", ".*");

    @NonNull
    private final Pattern pattern;
    @NonNull
    private final String displayName;

    CardType2(@NonNull String displayName, @NonNull String pattern) {
        this.displayName = displayName;
        this.pattern = Pattern.compile(pattern);
    }

    @NonNull
    public static CardType2 fromNumber(@NonNull String number) {
        for (CardType2 e : CardType2.values()) {
            // matches() requires the whole string to fit, so extra characters around the digits
            // fall through to Unknown.
            if (e.pattern.matcher(number).matches()) {
                return e;
            }
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
