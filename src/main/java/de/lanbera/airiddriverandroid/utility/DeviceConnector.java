/*
 * Runs a background loop that looks up a named AirID terminal among bonded devices, opens a
 * connection to it, waits for cards to come and go, and reports each stage to registered
 * DeviceListeners. start() launches a ConnectTask on a fresh single-thread executor; stop() shuts
 * that executor down and, on a separate AsyncTask, sets stopping, releases the terminals and
 * cancels the pending futures. Both sides share running, stopping, terminals and futureTerminal,
 * and criticalSectionStop is locked around each access to them in both. Listeners hear started,
 * scanning, found, connected, card inserted and removed, disconnected, lost and finally stopped.
 */
package de.lanbera.airiddriverandroid.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DeviceConnector {

    private static String TAG = DeviceConnector.class.getSimpleName();

    /**
     * Created anew by each start() and set to null by stop(); null means no loop was launched or
     * stop() already ran.
     */
    private ExecutorService executor;

    private AirIdCardTerminals terminals;

    private boolean enableReconnect = true;

    @Nullable
    private String name = null;

    /**
     * Set by start() and cleared only by the loop itself after onStopped, so start() returns false
     * until the loop has fully ended.
     */
    private boolean running = false;

    /**
     * Set by stop()'s background task; the loop and scanForTerminal check it under the lock before
     * creating terminals or a lookup.
     */
    private boolean stopping = false;
    private final Lock criticalSectionStop = new Lock(false) ;

    /**
     * The lookup in progress, kept so stop() can cancel it; scanForTerminal clears it once get()
     * returns or fails.
     */
    private Future<AirIdCardTerminal> futureTerminal = null;

    private Future<Boolean> futureBoolean = null;

    /**
     * A set, so a listener registered twice is notified once; notifications run on the connector
     * thread while other threads may register and unregister.
     */
    private final Set<DeviceListener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final Context context;

    public DeviceConnector(@NonNull Context context) {
        this.context = context;
    }


    /**
     * enables/disables auto reconnect, default is enabled
     *
     * @param enabled true to enable reconnect
     */
    public void enableReconnect(boolean enabled) {
        this.enableReconnect = enabled;
    }

    /**
     * @return true if auto reconnect is enabled
     */
    public boolean isReconnectEnabled() {
        return this.enableReconnect;
    }

    /**
     * sets the name of the default terminal to connect to
     *
     * @param name the full name of the device to connect to or null
     */
    public synchronized void setName(@Nullable String name) {
        // scanForTerminal reads this field anew each round, while the running loop keeps reporting
        // the name it was started with.
        this.name = name;
    }

    /**
     * @return the name of the connected or connecting terminal or null
     */
    public synchronized @Nullable
    String getName() {
        return name;
    }

    /**
     * stops this connector and finalizes it
     *
     * @throws Throwable in case of error
     */
    @Override
    protected void finalize() throws Throwable {
        // Listeners receive onDetached through unregisterAll after the loop has been asked to
        // stop.
        try {
            stop();
            unregisterAll();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                Log.e(TAG, "exception in super.finalize", t);
            }
        }
    }

    /**
     * @return true if this connector is running, else false
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * starts this connector if name is not null
     *
     * @return true if this connector was started or a pending stop was cancelled,
     * false if it was already running or if name is null
     */
    public synchronized boolean start() {
        // Clearing stopping here cancels a pending stop: if the loop has not yet seen the flag, it
        // keeps running and no new executor is created.
        if (running && stopping) {
            stopping = false;
            return true;
        }
        if (!running && this.name != null) {
            running = true;
            Log.i(TAG, "start connecting to default terminal: " + this.name);
            // A new executor is needed because stop() shuts down the previous one, and a shut-down
            // executor accepts no tasks.
            executor = Executors.newSingleThreadExecutor();
            new ConnectTask().executeOnExecutor(executor, this.name);
            return true;
        }
        return false;
    }

    /**
     * stops this connector
     */
    public synchronized void stop() {
        // Does nothing when the connector was never started or stop() already ran.
        if (executor != null) {
            executor.shutdown();
            // Releasing and cancelling run on an AsyncTask, so this method only waits for the
            // executor below.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    criticalSectionStop.lock();
                    stopping = true;
                    if (terminals != null) {
                        terminals.release();
                    }
                    if (futureTerminal != null)
                        futureTerminal.cancel(true);
                    if (futureBoolean != null)
                        futureBoolean.cancel(true);
                    criticalSectionStop.unlock();
                    return null;
                }
            }.execute();
            try {
                // Waits 1 s for the loop to end on its own, then interrupts it with shutdownNow
                // and waits 1 s more; if it still runs, only a log line is written.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                        Log.e(TAG, "executor was not terminated");
                    }
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    private class ConnectTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("DeviceConnector");
            final String deviceName = params[0];
            onStarted();
            // Each round needs the connector running, no pending stop and reconnect enabled;
            // reconnect is checked only here, so disabling it ends the loop after the current
            // round.
            while (running && !stopping && isReconnectEnabled()) {
                try {
                    criticalSectionStop.lock();
                    if (!stopping) {
                        TerminalFactory factory = TerminalFactory.getInstanceAirId(context.getApplicationContext());
                        terminals = (AirIdCardTerminals) factory.terminals();
                    }
                    criticalSectionStop.unlock();
                    // terminals is null when stop() was already pending, and the loop then ends
                    // with onStopped(true).
                    if (terminals == null)
                        break;
                    terminals.release();
                    onScanning(deviceName);
                    AirIdCardTerminal t = scanForTerminal();
                    // No terminal within the lookup time: continue still runs the outer finally
                    // that releases terminals, but skips the 500 ms pause below.
                    if (t == null) {
                        Thread.yield();
                        continue;
                    }
                    try {
                        onFound(t);
                        // An unpaired terminal ends the loop for good rather than retrying.
                        if (!t.isPaired()) {
                            onError("not Paired");
                            break;
                        }
                        try {
                            // A failed open is reported with an empty message and retried next
                            // round; the finally blocks still close the connection and report
                            // onLost.
                            t.openConnection(0);
                        } catch (Exception e) {
                            onError("");
                            continue;
                        }
                        try {
                            onConnected(t);
                            // This loop only ends by an exception; a CardException counts as the
                            // terminal being lost, and any exception still reaches onDisconnected,
                            // closeConnection and onLost.
                            do {
                                t.waitForCardPresent(0);
                                try {
                                    Card c = t.connect("T=1");
                                    onCardInserted(t, c);
                                    t.waitForCardAbsent(0);
                                } finally {
                                    // Runs also when connect or waitForCardAbsent throws, so every
                                    // card wait ends with a removal report.
                                    onCardRemoved(t);
                                }
                            } while (true);
                        } catch (CardException ce) {
                            // lost
                        } finally {
                            onDisconnected(t);
                        }
                    } finally {
                        t.closeConnection();
                        onLost(t);
                    }
                } finally {
                    // release the terminals on every way out of this round
                    criticalSectionStop.lock();
                    if (terminals != null) {
                        terminals.release();
                        terminals = null;
                    }
                    criticalSectionStop.unlock();
                }
                try {
                    // Pause between rounds; an interrupt from shutdownNow cuts it short and the
                    // flag is restored for later blocking calls.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Passes true after stop() and false when the loop ended with no pending stop (not
            // paired, no terminals, reconnect disabled).
            onStopped(stopping);
            running = false;
            stopping = false;
            return null;
        }

        /**
         * Looks up the terminal with the field name in Bounded mode and waits at most 5 s; a
         * timeout, cancellation by stop() or any other failure returns null, and with a pending
         * stop no lookup is started and null is returned.
         */
        private AirIdCardTerminal scanForTerminal() {
            criticalSectionStop.lock();
            if (!stopping) {
                futureTerminal = terminals.findTerminal(name, AirIdCardTerminalScanner.Mode.Bounded);
            }
            criticalSectionStop.unlock();
            if (futureTerminal == null)
                return null;
            try {
                return futureTerminal.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                return null;
            } finally {
                criticalSectionStop.lock();
                // Cleared under the lock, so stop() never cancels a lookup that has already
                // finished.
                futureTerminal = null;
                criticalSectionStop.unlock();
            }
        }
    }

    /**
     * registers a {@link DeviceListener}
     *
     * @param listener to register
     */
    public void register(DeviceListener listener) {
        listeners.add(listener);
    }

    /**
     * unregisters a {@link DeviceListener}
     *
     * @param listener to unregister
     */
    public void unregister(DeviceListener listener) {
        // onDetached is called only for a listener that was actually registered.
        if (listeners.remove(listener))
            listener.onDetached();
    }

    /**
     * unregisters all registered {@link DeviceListener}s and calls {@link DeviceListener#onDetached()} on each
     */
    public void unregisterAll() {
        // Each listener is told it is detached before the whole set is emptied.
        for (DeviceListener l : listeners) {
            l.onDetached();
        }
        listeners.clear();
    }

    /**
     * These helpers log and then notify on the connector thread; iterating the copy-on-write set
     * walks a snapshot, so listeners may register or unregister meanwhile.
     */
    private void onStarted() {
        Log.d(TAG, "onStarted");
        for (DeviceListener l : listeners)
            l.onStarted();
    }

    private void onScanning(String name) {
        Log.d(TAG, "onScanning: " + name);
        for (DeviceListener l : listeners)
            l.onScanning(name);
    }

    private void onFound(AirIdCardTerminal terminal) {
        Log.d(TAG, "onFound: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onFound(terminal);
    }

    private void onConnected(AirIdCardTerminal terminal) {
        Log.d(TAG, "onConnected: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onConnected(terminal);
    }

    private void onCardInserted(AirIdCardTerminal terminal, Card card) {
        Log.d(TAG, "onCardInserted: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onCardInserted(terminal, card);
    }

    private void onCardRemoved(AirIdCardTerminal terminal) {
        Log.d(TAG, "onCardRemoved: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onCardRemoved(terminal);
    }

    private void onDisconnected(AirIdCardTerminal terminal) {
        Log.d(TAG, "onDisconnected: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onDisconnected(terminal);
    }

    private void onLost(AirIdCardTerminal terminal) {
        Log.d(TAG, "onLost: " + terminal.getName());
        for (DeviceListener l : listeners)
            l.onLost(terminal);
    }

    private void onStopped(boolean manually) {
        Log.e(TAG, "onStopped: " + ((manually) ? "manual" : "auto"));
        for (DeviceListener l : listeners)
            l.onStopped(manually);
    }

    private void onError(String message) {
        Log.e(TAG, "onError: " + message);
        for (DeviceListener l : listeners)
            l.onError(message);
    }
}
