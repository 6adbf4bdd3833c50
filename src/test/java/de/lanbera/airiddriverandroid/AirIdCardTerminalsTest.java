/*
 * Robolectric tests for AirIdCardTerminals, run against a ReaderStandIn named NAME, the shadow
 * Bluetooth adapter and the main looper. Each test records the listener's callbacks in events as
 * the found device's name, "stopped" or "failed", and compares the whole sequence, so both order
 * and count matter. Tests that need a scan to end advance the main looper by three seconds with
 * idleFor, while findTerminal and list are checked through their results.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.lanbera.airid.standin.ReaderStandIn;
import de.lanbera.airiddriverandroid.protocol.GattUuids;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AirIdCardTerminalsTest {

    private static final String NAME = "AirID 7123456789";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final AirIdCardTerminals terminals = new AirIdCardTerminals(context);
    private final List<String> events = new ArrayList<>();
    private final AirIdScanListener listener = new AirIdScanListener() {
        @Override
        public void onDeviceFound(AirIdCardTerminal device) {
            events.add(device.getName());
        }

        @Override
        public void onScanStopped() {
            events.add("stopped");
        }

        @Override
        public void onScanFailed(int status) {
            events.add("failed");
        }
    };
    private ReaderStandIn reader;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        reader = new ReaderStandIn(NAME);
        // The bonded scan expects only NAME in events, so this second device, named Headset, must
        // not appear there.
        new ReaderStandIn("Headset");
    }

    /**
     * The reader advertises its service, as LE scans see it.
     */
    private void advertise() {
        // This builds one advertising data structure: the length byte 17 covers the type byte plus
        // a 16-byte UUID, making 18 bytes with the length itself. Type 0x07 is the complete list
        // of 128-bit service UUIDs.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07);
        // BLE writes a 128-bit UUID least significant byte first, so with the buffer little-endian
        // the low 64 bits go in before the high 64 bits.
        record.putLong(GattUuids.SERVICE_UUID.getLeastSignificantBits()).putLong(GattUuids.SERVICE_UUID.getMostSignificantBits());
        // Both callers queue this result before the scan starts, and the Lollipop test expects
        // NAME as soon as startScan returns.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(reader.getDevice(), ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    @Test
    public void bondedScanReportsPairedReadersOnlyAndStopsAtOnce() {
        terminals.startScan(listener, Mode.Bounded);
        // Bounded mode reports synchronously: NAME and "stopped" are both recorded before
        // startScan returns, with no looper time passed.
        assertEquals(Arrays.asList(NAME, "stopped"), events);
    }

    /**
     * Discovery finds the reader, as Android broadcasts it.
     */
    private void discover() {
        // Android carries the RSSI of ACTION_FOUND as a short extra, hence the cast of -60.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.getDevice()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        // Broadcasts are delivered on the main looper, so it is idled here so the receiver runs
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryReportsFoundReadersUntilStopped() {
        terminals.startScan(listener, Mode.Discovery);
        discover();
        terminals.stopScan();
        assertEquals(Arrays.asList(NAME, "stopped"), events);
    }

    @Test
    public void discoveryThatEndedByItselfIsStoppedAfterThreeSeconds() {
        terminals.startScan(listener, Mode.Discovery);
        // Here discovery is ended from outside the scan. After three seconds of looper time one
        // "stopped" is recorded, and the found broadcast sent after that adds no name.
        adapter.cancelDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        discover();
        assertEquals(Arrays.asList("stopped"), events);
    }

    @Test
    public void kitKatScanReportsReadersUntilStopped() {
        terminals.startScan(listener, Mode.Scan_KitKat);
        // The KitKat callback gets an empty scan record, yet NAME is expected, so this mode does
        // not depend on the advertised service.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(reader.getDevice(), -50, new byte[0]);
        terminals.stopScan();
        assertEquals(Arrays.asList(NAME, "stopped"), events);
    }

    @Test
    public void lollipopScanFiltersOnTheServiceAndStopsAfterThreeSeconds() {
        advertise();
        terminals.startScan(listener, Mode.Scan_Lollipop);
        // The match is reported before any looper time passes, while "stopped" follows only after
        // three seconds.
        assertEquals(Arrays.asList(NAME), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(NAME, "stopped"), events);
    }

    @Test
    public void chainedModesRunTheLastFirstThenTheOthers() {
        // Nothing is advertised here, so NAME can only come from the bonded listing. It is absent
        // until the three-second LE scan has run, and a single "stopped" ends the whole chain.
        terminals.startScan(listener, Mode.Bounded, Mode.Scan_Lollipop);
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(NAME, "stopped"), events);
    }

    @Test
    public void findTerminalGivesTheNamedReaderElseIsCancelled() throws Exception {
        AirIdCardTerminal found = terminals.findTerminal(NAME, Mode.Bounded).get(1, TimeUnit.SECONDS);
        assertEquals(NAME, found.getName());
        // A second lookup of the same name yields the identical terminal object, not an equal
        // copy.
        assertSame(found, terminals.findTerminal(NAME, Mode.Bounded).get(1, TimeUnit.SECONDS));
        // An unknown name must end the future by cancellation within the second, so get throws
        // CancellationException rather than timing out.
        assertThrows(CancellationException.class, () -> terminals.findTerminal("AirID 0000000000", Mode.Bounded).get(1, TimeUnit.SECONDS));
    }

    @Test
    public void listScansForThreeSeconds() throws Exception {
        advertise();
        // With the advertised result queued, state ALL returns exactly that reader.
        List<CardTerminal> list = terminals.list(CardTerminals.State.ALL);
        assertEquals(1, list.size());
        assertEquals(NAME, list.get(0).getName());
    }

    @Test
    public void onlyLeScansNeedLocation() {
        // Bounded needs neither location nor its permission, and Discovery needs only the
        // permission. Both LE scan modes need both.
        assertFalse(Mode.Bounded.requiresLocation(context) || Mode.Bounded.requiresLocationPermission(context));
        assertFalse(Mode.Discovery.requiresLocation(context));
        assertTrue(Mode.Discovery.requiresLocationPermission(context));
        for (Mode mode : new Mode[]{Mode.Scan_KitKat, Mode.Scan_Lollipop}) {
            assertTrue(mode.requiresLocation(context) && mode.requiresLocationPermission(context));
        }
    }
}
