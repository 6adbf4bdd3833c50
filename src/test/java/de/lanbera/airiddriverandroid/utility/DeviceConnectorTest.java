/*
 * Tests for DeviceConnector, which is given a reader name and reports progress to registered
 * DeviceListeners, and for FutureValue. Listeners are reflection proxies that append each call to
 * a shared events list. Since the connector works off the test thread, tests poll until enough
 * events arrive and then compare the whole sequence.
 */
package de.lanbera.airiddriverandroid.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import de.lanbera.airid.standin.EgkStandIn;
import de.lanbera.airid.standin.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorTest {

    private static final String NAME = "AirID 7123456789";

    /**
     * Callbacks may arrive on other threads while the test reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final DeviceConnector connector = new DeviceConnector(RuntimeEnvironment.getApplication());
    private ReaderStandIn reader;

    @Before
    public void setUp() {
        reader = new ReaderStandIn(NAME);
        connector.setName(NAME);
    }

    @After
    public void tearDown() {
        connector.stop();
    }

    /**
     * @return a listener that notes each call with its String and boolean arguments
     */
    private DeviceListener recorder(String tag) {
        return (DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DeviceListener.class}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered by identity, with toString giving the tag, so
                // registering the same proxy twice can be told apart from registering two proxies.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : tag;
            }
            StringBuilder event = new StringBuilder(tag).append(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof String || arg instanceof Boolean) {
                    // Only String and Boolean arguments are kept. So onStopped(true) becomes
                    // "onStopped true", and onScanning with NAME becomes "onScanning " followed by
                    // NAME.
                    event.append(' ').append(arg);
                }
            }
            events.add(event.toString());
            return null;
        });
    }

    private void awaitEvents(int count) throws InterruptedException {
        // This polls at most 200 times at 50 ms, about ten seconds. Falling short is not a failure
        // here; the following assertEquals reports it.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void connectsReconnectsAfterALossAndStops() throws Exception {
        reader.insert(new EgkStandIn(null, null));
        connector.register(recorder(""));
        assertTrue(connector.start());
        awaitEvents(5);
        // Out of range, the reader must yield removal, disconnect and loss, after which the
        // connector scans for it again.
        reader.setInRange(false);
        awaitEvents(8);
        reader.setInRange(true);
        awaitEvents(12);
        connector.stop();
        awaitEvents(17);
        assertEquals(Arrays.asList("onStarted", "onScanning " + NAME, "onFound", "onConnected", "onCardInserted",
                "onCardRemoved", "onDisconnected", "onLost", "onScanning " + NAME, "onFound", "onConnected", "onCardInserted",
                "onCardRemoved", "onDisconnected", "onLost", "onStopped true"), events);
        assertFalse(connector.isRunning());
    }

    @Test
    public void anUnpairedReaderStopsTheConnectorWithAnError() throws Exception {
        // When the reader is unpaired, it is found, but the connector reports "not Paired" and
        // stops by itself. So onStopped carries false, unlike after stop().
        shadowOf(reader.getDevice()).setBondState(BluetoothDevice.BOND_NONE);
        connector.register(recorder(""));
        connector.start();
        awaitEvents(6);
        assertEquals(Arrays.asList("onStarted", "onScanning " + NAME, "onFound", "onError not Paired", "onLost", "onStopped false"), events);
    }

    @Test
    public void listenersAreNotifiedOnceAndDetachedWhenUnregistered() {
        DeviceListener first = recorder("first ");
        connector.register(first);
        // The repeated registration is ignored, and the repeated unregister yields no second
        // onDetached.
        connector.register(first);
        connector.register(recorder("second "));
        connector.unregister(first);
        connector.unregister(first);
        assertEquals(Arrays.asList("first onDetached"), events);
        connector.unregisterAll();
        assertEquals(Arrays.asList("first onDetached", "second onDetached"), events);
        // A connector given no name refuses to start.
        assertFalse(new DeviceConnector(RuntimeEnvironment.getApplication()).start());
    }

    @Test
    public void aFutureValueTakesTheFirstOfSetAndCancel() throws Exception {
        List<Boolean> cancels = new ArrayList<>();
        FutureValue<String> set = new FutureValue<>(cancels::add);
        assertTrue(set.set("value"));
        assertFalse(set.set("other") || set.cancel(true));
        assertEquals("value", set.get(1, TimeUnit.SECONDS));
        FutureValue<String> cancelled = new FutureValue<>(cancels::add);
        assertTrue(cancelled.cancel(true));
        assertFalse(cancelled.set("late"));
        assertThrows(CancellationException.class, () -> cancelled.get(1, TimeUnit.SECONDS));
        // Only the cancel that won reached the callback, passing its true flag once.
        assertEquals(Arrays.asList(true), cancels);
    }
}
