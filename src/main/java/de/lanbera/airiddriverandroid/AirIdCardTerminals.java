/*
 * Discovers AirID terminals over Bluetooth and keeps one AirIdCardTerminal per BluetoothDevice, so
 * repeated sightings of a device return the same instance. At most one scanner runs at a time:
 * startScan stops any current scan before starting a new one, and stopScan discards it. The
 * private adapter turns raw scan callbacks into terminal objects for an AirIdScanListener. list
 * blocks while collecting results, while findTerminal returns a future completed by a name match
 * or cancelled when the scan ends. release stops scanning and releases every known terminal.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.scanimpl.ScanListener;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.utility.FutureValue;
import de.lanbera.airiddriverandroid.utility.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

public class AirIdCardTerminals extends CardTerminals {
    private static final String TAG = AirIdCardTerminals.class.getSimpleName();

    /**
     * Guards the scanner field across startScan and stopScan.
     */
    private final Lock scanLock = new Lock(false);

    private final Context context;
    /**
     * Guarded by synchronizing on the map itself; entries stay until release clears them.
     */
    private final HashMap<BluetoothDevice, AirIdCardTerminal> terminals;
    /**
     * The running scanner, or null when no scan is active.
     */
    private AirIdCardTerminalScanner scanner = null;

    /**
     * Instantiates a new {@link AirIdCardTerminals}.
     * @param context Android application context.
     */
    protected AirIdCardTerminals(Context context) {
        this.context = context;
        terminals = new HashMap<>();
    }

    /**
     * Errors from release are only logged, and super.finalize runs regardless.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            try {
                release();
            } catch (Throwable ex) {
                Log.e(TAG, "exception occurred in finalize", ex);
            }
        } finally {
            try {
                super.finalize();
            } catch (Throwable ex) {
                Log.e(TAG, "exception occurred in super.finalize", ex);
            }
        }
    }

    /**
     * Release the resources associated with this instance. Releases all
     * {@link AirIdCardTerminal} instances and stops the scan if still running.
     */
    public synchronized void release() {
        // The scan is stopped before the map is cleared; each terminal is then released under the
        // same map lock the scan adapter uses when adding entries.
        stopScan();
        synchronized (terminals) {
            for (AirIdCardTerminal terminal : terminals.values()) {
                terminal.release();
            }
            terminals.clear();
        }
    }

    @Override
    public synchronized List<CardTerminal> list(State state) {
        final Set<CardTerminal> found = new HashSet<>();
        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal device) {
                found.add(device);
            }

            @Override
            public void onScanStopped() {
                // ignored
            }

            @Override
            public void onScanFailed(int status) {
                Log.e(TAG, "onScanFailed: "+status);
            }
        }, AirIdCardTerminalScanner.Mode.Auto);
        try {
            // Blocks the caller for a fixed 3 seconds. On interrupt the sleep ends early, the
            // interrupt flag is set again, and whatever was found so far is returned.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
        stopScan();
        // Order of the returned list follows the HashSet and is not defined.
        List<CardTerminal> result = new ArrayList<>(found.size());
        result.addAll(found);
        return result;
    }

    /**
     * The future gets the first terminal whose name equals the given name; cancelling it stops the
     * scan, and a scan that stops or fails cancels it.
     */
    public Future<AirIdCardTerminal> findTerminal(final String name, AirIdCardTerminalScanner.Mode... modes) {
        final FutureValue<AirIdCardTerminal> future = new FutureValue<>(new FutureValue.CancelListener() {
            @Override
            public void onCancel(boolean mayInterruptIfRunning) {
                stopScan();
            }
        });
        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal device) {
                // Objects.equals lets a null name match a device that reports no name.
                if (Objects.equals(device.getName(), name)) {
                    future.set(device);
                }
            }

            @Override
            public void onScanStopped() {
                // Ending the scan without a match cancels the future, which is how a waiting
                // caller learns nothing was found.
                future.cancel(true);
            }

            @Override
            public void onScanFailed(int status) {
                Log.e(TAG, "onScanFailed: "+status);
                future.cancel(true);
            }
        }, modes);
        return future;
    }

    @Override
    public boolean waitForChange(long timeout) throws CardException {
        throw new UnsupportedOperationException();
    }

    /**
     * Start scanning for {@link CardTerminal terminals}.
     */
    @Deprecated
    public void startScan(AirIdScanListener listener) {
        startScan(listener, AirIdCardTerminalScanner.Mode.Auto);
    }

    /**
     * Start scanning for {@link CardTerminal terminals}.
     *
     * @param listener the scan listener
     * @param modes search modes
     */
    public void startScan(AirIdScanListener listener, AirIdCardTerminalScanner.Mode... modes) {
        // Any running scan is stopped before the null check, so a null listener still ends the
        // current scan before the exception.
        stopScan();
        if (listener == null)
            throw new IllegalArgumentException();

        scanLock.lock();
        // Assigned and started under scanLock so a concurrent stopScan sees either no scanner or
        // a started one.
        scanner = AirIdCardTerminalScanner.create(context, new ScanListenerAdapter(listener), modes);
        scanner.start();
        scanLock.unlock();
    }

    /**
     * Stop scanning for {@link CardTerminal terminals}.
     */
    public void stopScan() {
        // Stopping and clearing happen under the lock, so a second call finds null and does
        // nothing.
        scanLock.lock();
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        scanLock.unlock();
    }

    /**
     * ScanListener implementation which creates or reuses {@link AirIdCardTerminal} instances
     * and forwards the events to the provided {@link AirIdScanListener}.
     */
    private class ScanListenerAdapter implements ScanListener {

        private final AirIdScanListener listener;

        private ScanListenerAdapter(AirIdScanListener listener) {
            this.listener = listener;
        }

        @Override
        public void onScanFailed(int errorCode) {
            listener.onScanFailed(errorCode);
        }

        @Override
        public void onScanStopped(boolean manually) {
            listener.onScanStopped();
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, Integer rssiInt, byte[] scanRecord, long timestampNanos) {
            String address = device.getAddress();
            final AirIdCardTerminal t;
            synchronized (terminals) {
                // The first sighting of a device creates its terminal; later sightings fetch the
                // same instance.
                if (!terminals.containsKey(device)) {
                    Log.v(TAG, "onDeviceFound: address=" + address + " name=" + device.getName());
                    terminals.put(device, new AirIdCardTerminal(context, device));
                }
                t = terminals.get(device);
            }
            // A null RSSI leaves the terminal's previous value in place.
            if (rssiInt != null) {
                t.setRssi(rssiInt);
            }
            // The listener is called outside the map lock.
            listener.onDeviceFound(t);
        }
    }
}
