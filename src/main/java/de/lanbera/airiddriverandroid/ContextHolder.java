package de.lanbera.airiddriverandroid;

import android.content.Context;

/**
 * Carries the context a {@link AirIdTerminalFactory} works with.
 */
public class ContextHolder {

    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
