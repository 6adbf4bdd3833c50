package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import de.lanbera.airiddriverandroid.utility.BluetoothLowEnergyUtil;

/**
 * Asynchronous non blocking scanner for AirID card terminals
 */
public abstract class AirIdCardTerminalScanner {

    public enum Mode {
        /**
         * Use BluetoothAdapter.startDiscovery().
         */
        Discovery,
        /**
         * Use BluetoothAdapter.getBondedDevices().
         */
        Bounded,
        /**
         * Use BluetoothAdapter.startLeScan()
         *
         * @deprecated use Scan_Lollipop where available
         */
        @Deprecated
        Scan_KitKat,
        /**
         * Use BluetoothLeScanner.startScan()
         */
        Scan_Lollipop;

        /**
         * BLE scanning method for this Android version
         */
        public static final Mode Scan = Build.VERSION.SDK_INT >= 21 ? Scan_Lollipop : Scan_KitKat;

        /**
         * Default mode, same as Scan
         */
        public static final Mode Auto = Scan;

        /**
         * Requires location service to return any successful result
         */
        @SuppressWarnings("deprecation")
        public boolean requiresLocation(@NonNull Context context) {
            switch (this) {
                case Discovery:
                    return false;
                case Bounded:
                    return false;
                case Scan_KitKat:
                    return context.getApplicationInfo().targetSdkVersion >= 23;
                case Scan_Lollipop:
                    return context.getApplicationInfo().targetSdkVersion >= 23;
                default:
                    // Unreachable while every constant has a case; a new Mode must be added here.
                    throw new RuntimeException("Undefined Mode");
            }
        }

        /**
         * Requires permission for Location Service or will show no results
         */
        @SuppressWarnings("deprecation")
        public boolean requiresLocationPermission(@NonNull Context context) {
            switch (this) {
                case Discovery:
                    // Classic discovery needs only the permission from target SDK 23, not location
                    // switched on.
                    return context.getApplicationInfo().targetSdkVersion >= 23;
                case Bounded:
                    return false;
                case Scan_KitKat:
                    return context.getApplicationInfo().targetSdkVersion >= 23;
                case Scan_Lollipop:
                    return context.getApplicationInfo().targetSdkVersion >= 23;
                default:
                    throw new RuntimeException("Undefined Mode");
            }

        }

    }

    @NonNull
    protected final Context context;
    @NonNull
    final BluetoothAdapter adapter;
    @NonNull
    protected final ScanListener callback;

    protected AirIdCardTerminalScanner(@NonNull Context context, @NonNull ScanListener callback) {
        this.context = context;
        this.adapter = BluetoothLowEnergyUtil.getAdapter(context);
        this.callback = callback;
    }

    /**
     * Starts the scan and stops it after 3 seconds
     */
    public void start() {
        // Only a scan that really started gets a timeout; BondedScanner finishes at once and
        // returns false.
        if (startScan()) {
            // Runs on the main looper 3000 ms later even if stop() came first; each scanner
            // ignores a stop when not scanning.
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan(false);
                }
            }, 3000);
        }
    }

    public void stop() {
        stopScan(true);
    }

    /**
     * Returns true only when a scan is now running and must be stopped later.
     */
    abstract boolean startScan();

    /**
     * manually is passed on to onScanStopped so listeners can tell stop() from the timeout.
     */
    abstract void stopScan(boolean manually);

    /**
     * Creates a scanner for the given search modes.
     * The scanner of each further mode forwards found devices to the scanner before it,
     * starts that one when it stops on its own or fails, and stops it when stopped manually.
     */
    public static AirIdCardTerminalScanner create(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode... modes) {
        // Each mode's scanner wraps the one before, and the last mode's scanner is returned and
        // runs first. Example: modes (Bounded, Scan) return the Scan scanner; when its 3 s end,
        // Bounded runs. The caller's listener hears stops and failures only from the first mode's
        // scanner. No modes returns null.
        AirIdCardTerminalScanner high = null;
        AirIdCardTerminalScanner current;
        for (Mode mode : modes) {
            if (high == null)
                current = createForMode(context, callback, mode);
            else
                current = createForMode(context, high.createForwardingCallback(), mode);
            high = current;
        }
        return high;
    }

    private static AirIdCardTerminalScanner createForMode(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode mode) {
        switch (mode) {
            case Discovery:
                return new DiscoveryScanner(context, callback);
            case Bounded:
                return new BondedScanner(context, callback);
            case Scan_KitKat:
                return new LeScanner(context, callback);
            case Scan_Lollipop:
                return new LollipopScanner(context, callback);
            default:
                // Unreachable for the four constants; falls back to bonded devices.
                return new BondedScanner(context, callback);
        }
    }

    private ScanListener createForwardingCallback() {
        return new ScanListener() {
            @Override
            public void onScanFailed(int code) {
                // A failure hands over to the next scanner in the chain instead of being reported.
                start();
            }

            @Override
            public void onScanStopped(boolean manually) {
                // A manual stop travels down the whole chain; an automatic end starts the next
                // scanner.
                if (manually)
                    stop();
                else
                    start();
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, Integer rssi, byte[] scanRecord, long nanos) {
                // Devices pass straight to this scanner's own listener, ending at the caller's.
                callback.onDeviceFound(device, rssi, scanRecord, nanos);
            }
        };
    }

}
