/*
 * Drives the main activity under Robolectric through a Host object fed with text steps such as
 * tap=, reader= and card=. Each test then checks the text dump of all windows, the intents
 * started, the stored reader config, or dialog and animation state. Each test gets a new Host in
 * setUp and closes it in tearDown. Helper methods register intent handlers in the shadow package
 * manager, so a test can compare what happens with and without an app able to open a link.
 */
package de.lanbera.airid.howto.egk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import de.lanbera.airid.standin.CentralStandIn;
import de.lanbera.airid.standin.EgkStandIn;
import de.lanbera.airid.standin.Host;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Collects everything Host.print writes. assertShown searches this text with contains, so an
     * expected line may sit in any window, and a trailing newline in an expectation pins where a
     * value ends.
     */
    private String screen() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        host.print(new PrintStream(out, true));
        return out.toString();
    }

    private void assertShown(String... lines) {
        String screen = screen();
        for (String line : lines) {
            assertTrue(line + " missing in\n" + screen, screen.contains(line));
        }
    }

    /**
     * Fails with an index error if nothing was started. Intents with a data URI are compared by
     * that URI, and others, such as the Bluetooth enable request, by their action.
     */
    private String lastStarted() {
        List<Intent> started = host.started();
        Intent intent = started.get(started.size() - 1);
        return intent.getData() == null ? intent.getAction() : intent.getDataString();
    }

    /**
     * Adds an app that handles ACTION_VIEW or ACTION_SENDTO for that scheme.
     */
    private static void install(String action, String scheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component name comes from the scheme, so each scheme gets its own activity.
        ComponentName component = new ComponentName("app." + scheme, "app." + scheme + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT,
        // so without it the installed app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startShowsVersionAndNoReader() {
        // With no steps at all, the screen shows state 0 and no reader, and the activity has
        // started nothing.
        assertShown("air_id_image: state 0", "forget_air_id_button_text: Get AirID", "forget_air_id_button_state: No AirID", "version_name: 1.0.3\n");
        assertTrue(host.started().isEmpty());
    }

    @Test
    public void startWithBluetoothOffAsksToEnableIt() throws IOException {
        // The step runs before host.activity(), and the request to enable Bluetooth must then be
        // the last intent started.
        host.step("bluetooth=off");
        host.activity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, lastStarted());
    }

    @Test
    public void helpShowsFourPagesFollowsSwipesAndClosesOnOutsideTouch() throws IOException {
        host.step("tap=info_button");
        assertShown("window 2:", "Pair your AirID in the Bluetooth settings.", "page_counter: 1 / 4");
        ((ViewPager) host.topWindow().findViewById(R.id.viewpager)).setCurrentItem(3);
        host.settle();
        assertShown("Insert the eGK and tap Read eGK.", "page_counter: 4 / 4");
        // A touch outside the top window must close it, leaving only the activity window.
        host.topWindow().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        host.settle();
        assertEquals(1, host.windows().size());
    }

    @Test
    public void stateHelpOpensAtTheCurrentState() throws IOException {
        // At state 0 the image opens the help at its first page, the page for having no reader.
        host.step("tap=air_id_image");
        assertShown("No AirID: get one from AirID Central.", "page_counter: 1 / 4");
    }

    @Test
    public void apiTypeOpensTheEdgePage() throws IOException {
        host.step("tap=api_type_button");
        assertShown("window 2:", "This sample uses the AirID driver API.");
    }

    @Test
    public void storeAppsOpensTheStoreElseTheWebPage() throws IOException {
        host.step("tap=store_apps_button");
        assertEquals("market://developer?id=Lanbera+GmbH", lastStarted());
        // From here Robolectric throws for intents that no installed app resolves. The market link
        // then fails, and the tap must fall back to the https page, which the handler installed
        // next can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(Intent.ACTION_VIEW, "https");
        host.step("tap=store_apps_button");
        assertEquals("https://play.google.com/store/apps/developer?id=Lanbera+GmbH", lastStarted());
    }

    @Test
    public void mailOpensTheMailAppElseAsksToConfigureOne() throws IOException {
        // Without a mailto handler the tap only shows a toast. Once a handler is installed, the
        // same tap starts the mail intent.
        host.step("tap=send_mail_button");
        assertShown("toast: Please configure mail client...");
        assertTrue(host.started().isEmpty());
        install(Intent.ACTION_SENDTO, "mailto");
        host.step("tap=send_mail_button");
        assertEquals("mailto:support@mail.example?subject=eGK Sample", lastStarted());
    }

    /**
     * One name serves the reader step, the central step and stored(), so the equality checks line
     * up.
     */
    private static final String NAME = "AirID 7123456789";

    private String stored() {
        // Null when no config was saved, which the tests read as no stored reader.
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(RuntimeEnvironment.getApplication());
        return config == null ? null : config.getDevice();
    }

    /**
     * A paired reader out of range, so the connector waits for it instead of searching on.
     */
    private void readerOutOfRange() throws IOException {
        host.step("reader=" + NAME);
        host.reader().setInRange(false);
    }

    @Test
    public void getTakesTheReaderCentralAnswersStoresItAndConnects() throws IOException {
        readerOutOfRange();
        host.step("central=" + NAME);
        // Central has no default: its select activity answers.
        Robolectric.setupContentProvider(CentralStandIn.ConfigProvider.class, AirIDConfig.PROVIDER_AUTHORITY);
        // The provider is registered before the tap that starts the select action. The returned
        // name is stored, and with the reader out of range the screen stops at state 1.
        host.step("tap=forget_air_id_button_frame");
        assertEquals(AirIDConfig.ACTION_SELECT, lastStarted());
        assertShown("air_id_image: state 1", "forget_air_id_button_text: Forget AirID", "forget_air_id_button_state: " + NAME);
        assertEquals(NAME, stored());
    }

    @Test
    public void getWithoutCentralOffersToInstallIt() throws IOException {
        // Without the central app, the tap opens an install dialog whose button1 starts the market
        // link. Once checkActivities makes that link fail and an https handler exists, the same
        // button starts the web page instead, and the state stays 0 throughout.
        host.step("tap=forget_air_id_button_frame");
        assertShown("window 2:", "AirID Central missing", "toast: Please install AirID Central");
        host.step("tap=button1");
        assertEquals("market://details?id=de.lanbera.airid.central", lastStarted());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(Intent.ACTION_VIEW, "https");
        host.step("tap=forget_air_id_button_frame");
        host.step("tap=button1");
        assertEquals("https://play.google.com/store/apps/details?id=de.lanbera.airid.central", lastStarted());
        assertShown("air_id_image: state 0");
    }

    @Test
    public void getFromCentralHoldingNoneAsksToSelectADefault() throws IOException {
        host.step("central=");
        // The screen must stay at state 0 and show a toast, and stored() must find no reader.
        host.step("tap=forget_air_id_button_frame");
        assertShown("toast: Please select a default AirID in AirID Central", "air_id_image: state 0");
        assertEquals(null, stored());
    }

    private void startInSharedPreferencesMode() throws Exception {
        // Only create runs here, so the two private mode flags can be inverted by reflection
        // before host.launch takes the controller further. Each flag is inverted, not set, so it
        // ends as the opposite of what create left.
        ActivityController<MainActivity> created = Robolectric.buildActivity(MainActivity.class).create();
        for (String mode : new String[]{"configureWithIntent", "configureWithSharedPreferences"}) {
            Field field = MainActivity.class.getDeclaredField(mode);
            field.setAccessible(true);
            field.setBoolean(created.get(), !field.getBoolean(created.get()));
        }
        host.launch(created);
    }

    @Test
    public void sharedPreferencesModeTakesTheReaderFromCentralsProvider() throws Exception {
        readerOutOfRange();
        host.step("central=" + NAME);
        startInSharedPreferencesMode();
        // In this mode the reader name shows, but the Forget button text must appear nowhere on
        // screen.
        assertShown("air_id_image: state 1", "forget_air_id_button_state: " + NAME);
        assertTrue(!screen().contains("Forget AirID"));
    }

    @Test
    public void sharedPreferencesModeWithAnEmptyProviderAsksToSelectADefault() throws Exception {
        host.step("central=");
        startInSharedPreferencesMode();
        assertShown("toast: Please select a default AirID in AirID Central", "air_id_image: state 0");
    }

    @Test
    public void sharedPreferencesModeWithoutCentralOffersToInstallIt() throws Exception {
        startInSharedPreferencesMode();
        assertShown("AirID Central missing", "toast: Please install AirID Central");
    }

    @Test
    public void aStoredReaderReconnectsOnTheNextStart() throws IOException {
        readerOutOfRange();
        host.step("central=" + NAME);
        host.step("tap=forget_air_id_button_frame");
        assertEquals(NAME, stored());
        // After restart the stored name alone brings the connection back: once the reader returns
        // to range and the work settles, the title and state 2 show it.
        host.restart();
        host.reader().setInRange(true);
        host.settle();
        assertShown("title: " + NAME, "air_id_image: state 2", "forget_air_id_button_state: " + NAME);
    }

    @Test
    public void forgetStopsTheConnectorAndRemovesTheStoredReader() throws IOException {
        host.step("central=" + NAME);
        host.step("reader=" + NAME);
        // The first tap fetches and stores the reader. The second tap's dialog is dismissed with
        // button2, which must leave the connection at state 2.
        host.step("tap=forget_air_id_button_frame");
        host.step("tap=forget_air_id_button_frame");
        host.step("tap=button2");
        assertShown("air_id_image: state 2");
        host.step("tap=forget_air_id_button_frame");
        assertShown("Forget the stored AirID?");
        // Confirming with button1 returns the screen to state 0 and removes the stored name.
        host.step("tap=button1");
        assertShown("air_id_image: state 0", "forget_air_id_button_text: Get AirID", "forget_air_id_button_state: No AirID");
        assertEquals(null, stored());
        // Taking the reader out of range and back must not reconnect, which shows that the
        // connector was stopped and not only cleared.
        host.reader().setInRange(false);
        host.reader().setInRange(true);
        host.settle();
        assertShown("air_id_image: state 0");
    }

    private void connect() throws IOException {
        // Unlike readerOutOfRange, the reader stays in range here, so the tap connects straight
        // away.
        host.step("reader=" + NAME);
        host.step("central=" + NAME);
        host.step("tap=forget_air_id_button_frame");
    }

    private void readCard() throws IOException {
        host.step("card=in");
        host.step("wait=3");
        host.step("tap=fetch_egk_button");
    }

    private String text(int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    /**
     * @return how far the gate stands from its place once its animation ends
     */
    private float gateOffset(int id) {
        Animation animation = host.activity().findViewById(id).getAnimation();
        // Fails while the animation is still running, so callers must let time pass first.
        assertTrue(animation.hasEnded());
        Transformation end = new Transformation();
        // Long.MAX_VALUE lies past any end time, so getTransformation yields the final
        // transformation. Its MTRANS_X entry is the horizontal shift: negative means moved left,
        // positive means moved right.
        animation.getTransformation(Long.MAX_VALUE, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /**
     * @return the titles of the progress dialogs shown so far, after checking that none is left
     */
    private static List<String> progressTitles() {
        // Goes through every dialog shown so far, in the order Robolectric recorded them, and
        // requires each progress dialog to be dismissed. The titles keep that order, so a connect
        // followed by a read gives Connecting, then Reading card.
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertFalse(dialog.isShowing());
                titles.add(shadowOf((ProgressDialog) dialog).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void connectingExchangesKeysUnderAProgressDialogAndShowsTheReader() throws IOException {
        readerOutOfRange();
        host.step("central=" + NAME);
        host.step("tap=forget_air_id_button_frame");
        // Before the reader is in range, the default title and state 1 show. Once it comes into
        // range, exactly one progress dialog titled Connecting must have come and gone.
        assertShown("title: eGK Sample", "air_id_image: state 1");
        host.reader().setInRange(true);
        host.settle();
        assertEquals(Arrays.asList("Connecting"), progressTitles());
        assertShown("title: " + NAME, "air_id_image: state 2");
        // With a connection, the state help opens at page 3, the page that asks for a card.
        host.step("tap=air_id_image");
        assertShown("Connected: insert a card.", "page_counter: 3 / 4");
    }

    @Test
    public void cardInOpensTheGatesThenOffersTheRead() throws IOException {
        connect();
        // card=in must advance uptime by at least 2000 ms before the read button is shown and
        // enabled.
        long before = SystemClock.uptimeMillis();
        host.step("card=in");
        View fetch = host.activity().findViewById(R.id.fetch_egk_button);
        assertShown("air_id_image: state 3");
        assertTrue(fetch.isShown() && fetch.isEnabled());
        assertTrue(SystemClock.uptimeMillis() - before >= 2000);
        // The left gate ends shifted left and the right gate shifted right.
        assertTrue(gateOffset(R.id.gate_left) < 0 && gateOffset(R.id.gate_right) > 0);
    }

    @Test
    public void readShowsPdAndVdAsIndentedLines() throws IOException {
        connect();
        readCard();
        assertEquals(Arrays.asList("Connecting", "Reading card"), progressTitles());
        // Each nesting level adds a tab: the root element sits at one tab, Versicherter at two,
        // and Versicherten_ID at three with its value after the colon. Elements that hold children
        // end in a colon and a space.
        assertTrue(text(R.id.pdView).startsWith("\tUC_PersoenlicheVersichertendatenXML: \n\t\tVersicherter: \n\t\t\tVersicherten_ID: X110411675\n"));
        assertTrue(text(R.id.pdView).endsWith("\n\t\t\t\t\tHausnummer: 17"));
        assertTrue(text(R.id.vdView).contains("\n\t\t\t\tBeginn: 20240101\n"));
    }

    @Test
    public void readFailuresShowTheirToasts() throws IOException {
        // A temp file with mismatched tags makes parsing fail.
        File broken = File.createTempFile("broken-pd", ".xml");
        Files.write(broken.toPath(), "<PD><Name>Erika</PD>".getBytes());
        String[][] cases = {
                {"pd=none", "vd=stubs/data/vd.xml", "Failed to read the personal data"},
                {"pd=stubs/data/pd.xml", "vd=none", "Failed to read the insurance data"},
                {"pd=" + broken, "vd=stubs/data/vd.xml", "Parsing the eGK data failed"},
        };
        connect();
        // Each case sets both data sources, reads, checks the toast, and then pulls the card, so
        // the next read starts from an empty reader.
        for (String[] failure : cases) {
            host.step(failure[0]);
            host.step(failure[1]);
            readCard();
            assertShown("toast: " + failure[2]);
            host.step("card=out");
        }
        // The card data is null because the overridden transmit answers every APDU with the two
        // bytes 0x6F 0x00 alone. Reading fails at the card, the state stays 3 and no data shows.
        host.reader().insert(new EgkStandIn(null, null) {
            @Override
            public synchronized byte[] transmit(byte[] apdu) {
                return new byte[]{0x6F, 0x00};
            }
        });
        host.step("wait=3");
        host.step("tap=fetch_egk_button");
        assertShown("toast: Failed to read the eGK", "air_id_image: state 3");
        assertEquals("", text(R.id.pdView));
    }

    @Test
    public void cardOutClearsTheDataAndClosesTheGates() throws IOException {
        connect();
        readCard();
        host.step("card=out");
        assertShown("air_id_image: state 2");
        // Concatenating both texts checks in one assert that both are empty.
        assertEquals("", text(R.id.pdView) + text(R.id.vdView));
        View fetch = host.activity().findViewById(R.id.fetch_egk_button);
        assertFalse(fetch.isShown() || fetch.isEnabled());
        // After the wait step the closing animation has ended, and both gates are back at offset
        // 0.
        host.step("wait=3");
        assertTrue(gateOffset(R.id.gate_left) == 0 && gateOffset(R.id.gate_right) == 0);
    }

    @Test
    public void losingTheStoredReaderShowsConnectingAgain() throws IOException {
        connect();
        host.step("card=in");
        // Losing the reader with a card inside drops the screen to state 1 and disables reading.
        // When the reader returns, the card is seen again and state 3 comes back.
        host.reader().setInRange(false);
        host.settle();
        assertShown("air_id_image: state 1");
        assertFalse(host.activity().findViewById(R.id.fetch_egk_button).isEnabled());
        host.reader().setInRange(true);
        host.settle();
        assertShown("air_id_image: state 3");
    }
}
