/*
 * Tests the terminal class against a reader object that the test controls. Before each test the
 * reader is created, the terminal connects to it, and a card with small personal and insurance
 * data is prepared. The connection is closed after each test. The tests cover the Card calls,
 * unsupported and released operations, waits and their timeouts, losing the reader or being
 * interrupted, and working time ranges both round-tripped and rejected.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.lanbera.airid.standin.EgkStandIn;
import de.lanbera.airid.standin.ReaderStandIn;
import de.lanbera.airiddriverandroid.WorkingTimeRanges.DayOfWeek;
import de.lanbera.airiddriverandroid.protocol.CommandCode;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AirIdCardTerminalTest {

    /**
     * A fixed command that the card answers with status 0x9000. The tests only check that status.
     */
    private static final CommandAPDU SELECT_DF_HCA = new CommandAPDU(new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02});

    private ReaderStandIn reader;
    private AirIdCardTerminal terminal;
    private EgkStandIn egk;

    @Before
    public void setUp() throws Exception {
        reader = new ReaderStandIn("AirID 7123456789");
        terminal = new AirIdCardTerminal(RuntimeEnvironment.getApplication(), reader.getDevice());
        // Every test starts with an open connection. The same call is expected to fail later, with
        // 200, while the reader is out of range.
        terminal.openConnection(0);
        egk = new EgkStandIn("<PD/>".getBytes(), "<VD/>".getBytes());
    }

    @After
    public void tearDown() {
        terminal.closeConnection();
    }

    private Card insertAndConnect() throws CardException {
        reader.insert(egk);
        assertTrue(terminal.waitForCardPresent(0));
        return terminal.connect("T=1");
    }

    @Test
    public void cardCallsGoThroughTheReader() throws CardException {
        Card card = insertAndConnect();
        assertArrayEquals(egk.atr(), card.getATR().getBytes());
        assertEquals("T=1", card.getProtocol());
        // After disconnect(false) the card object is unusable, and asking for its channel throws
        // IllegalStateException.
        assertEquals(0x9000, card.getBasicChannel().transmit(SELECT_DF_HCA).getSW());
        card.disconnect(false);
        assertThrows(IllegalStateException.class, card::getBasicChannel);
    }

    @Test
    public void unsupportedCardCallsThrowAndAReleasedTerminalSaysSo() throws CardException {
        Card card = insertAndConnect();
        assertThrows(UnsupportedOperationException.class, card::openLogicalChannel);
        assertThrows(UnsupportedOperationException.class, card::beginExclusive);
        assertThrows(UnsupportedOperationException.class, card::endExclusive);
        assertThrows(UnsupportedOperationException.class, () -> card.transmitControlCommand(0, new byte[0]));
        // After release the same calls throw CardException instead of
        // UnsupportedOperationException, so the released state is checked before a call is
        // rejected as unsupported.
        terminal.release();
        assertThrows(CardException.class, card::openLogicalChannel);
        assertThrows(CardException.class, () -> card.transmitControlCommand(0, new byte[0]));
    }

    @Test
    public void withoutACardConnectFailsAndWaitingForOneTimesOut() throws CardException {
        assertThrows(CardException.class, () -> terminal.connect("T=1"));
        // Without a card the 100 ms wait returns false, while waiting for absence returns true at
        // once.
        assertFalse(terminal.waitForCardPresent(100));
        assertTrue(terminal.waitForCardAbsent(0));
    }

    @Test
    public void aPulledCardIsDisconnectedAndItsChannelFails() throws CardException {
        Card card = insertAndConnect();
        CardChannel channel = card.getBasicChannel();
        // Pulling the card disconnects it, and a channel taken earlier fails with CardException.
        reader.pull();
        assertTrue(terminal.waitForCardAbsent(0));
        assertThrows(IllegalStateException.class, card::getBasicChannel);
        assertThrows(CardException.class, () -> channel.transmit(SELECT_DF_HCA));
    }

    @Test
    public void waitsAndCommandsEndWhenTheReaderGoesOrTheThreadIsInterrupted() throws Exception {
        FutureTask<Boolean> waiting = new FutureTask<>(() -> terminal.waitForCardPresent(0));
        new Thread(waiting).start();
        // The sleep lets the waiting thread block before the reader leaves range. The 5 s bound on
        // get keeps a missed wake-up from hanging the test.
        Thread.sleep(100);
        reader.setInRange(false);
        ExecutionException lost = assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
        assertTrue(lost.getCause() instanceof CardException);
        // With the reader gone, sendCommand returns null instead of throwing, and reconnecting
        // fails.
        assertNull(terminal.sendCommand(CommandCode.GetCardStatus, new byte[0]));
        assertThrows(CardException.class, () -> terminal.openConnection(200));
        reader.setInRange(true);
        terminal.openConnection(0);
        // An interrupted thread's wait fails with CardException yet keeps the interrupt flag.
        // Thread.interrupted checks the flag and clears it, so it does not leak into later tests.
        Thread.currentThread().interrupt();
        assertThrows(CardException.class, () -> terminal.waitForCardPresent(0));
        assertTrue(Thread.interrupted());
    }

    @Test
    public void workingTimeRangesAreReadAndStoredInTheReader() {
        WorkingTimeRanges.Editor editor = terminal.getWorkingTimeRanges().edit();
        editor.setStart(DayOfWeek.Monday, 8, 0);
        editor.setEnd(DayOfWeek.Monday, 17, 30);
        assertTrue(editor.commit());
        WorkingTimeRanges stored = terminal.getWorkingTimeRanges();
        // Times read back as minutes since midnight: 8:00 is 8 × 60 = 480, and 17:30 is 17 × 60 +
        // 30 = 1050. Sunday, never set here, reads 0.
        assertEquals(480, stored.getStart(DayOfWeek.Monday));
        assertEquals(1050, stored.getEnd(DayOfWeek.Monday));
        assertEquals(0, stored.getEnd(DayOfWeek.Sunday));
    }

    @Test
    public void workingTimeRangesRejectBadTimes() {
        WorkingTimeRanges.Editor editor = terminal.getWorkingTimeRanges().edit();
        // Hour 24, hour -1 and minute 60 fail as soon as they are set. A start after its end, or a
        // start with no end, fails only at commit.
        assertThrows(IllegalArgumentException.class, () -> editor.setStart(DayOfWeek.Monday, 24, 0));
        assertThrows(IllegalArgumentException.class, () -> editor.setEnd(DayOfWeek.Monday, 8, 60));
        assertThrows(IllegalArgumentException.class, () -> editor.setStart(DayOfWeek.Monday, -1, 0));
        editor.setStart(DayOfWeek.Monday, 9, 0);
        editor.setEnd(DayOfWeek.Monday, 8, 0);
        assertThrows(IllegalStateException.class, editor::commit);
        WorkingTimeRanges.Editor startOnly = terminal.getWorkingTimeRanges().edit();
        startOnly.setStart(DayOfWeek.Tuesday, 8, 0);
        assertThrows(IllegalStateException.class, startOnly::commit);
        // Sending raw bytes straight to the reader skips the editor's checks, and
        // getWorkingTimeRanges then returns null for what it reads back.
        byte[] pastMidnight = new byte[28];
        pastMidnight[1] = (byte) 0xA1;
        pastMidnight[0] = 0x05;
        terminal.sendCommand(CommandCode.SetWorkingTimeRanges, pastMidnight);
        assertNull(terminal.getWorkingTimeRanges());
    }
}
