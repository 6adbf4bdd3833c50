package de.lanbera.airid.howto.egk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import de.lanbera.airid.standin.CentralStandIn;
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
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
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
        ComponentName component = new ComponentName("app." + scheme, "app." + scheme + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startShowsVersionAndNoReader() {
        assertShown("air_id_image: state 0", "forget_air_id_button_text: Get AirID", "forget_air_id_button_state: No AirID", "version_name: 1.0.3\n");
        assertTrue(host.started().isEmpty());
    }

    @Test
    public void startWithBluetoothOffAsksToEnableIt() throws IOException {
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
        host.topWindow().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        host.settle();
        assertEquals(1, host.windows().size());
    }

    @Test
    public void stateHelpOpensAtTheCurrentState() throws IOException {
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
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(Intent.ACTION_VIEW, "https");
        host.step("tap=store_apps_button");
        assertEquals("https://play.google.com/store/apps/developer?id=Lanbera+GmbH", lastStarted());
    }

    @Test
    public void mailOpensTheMailAppElseAsksToConfigureOne() throws IOException {
        host.step("tap=send_mail_button");
        assertShown("toast: Please configure mail client...");
        assertTrue(host.started().isEmpty());
        install(Intent.ACTION_SENDTO, "mailto");
        host.step("tap=send_mail_button");
        assertEquals("mailto:support@mail.example?subject=eGK Sample", lastStarted());
    }

    private static final String NAME = "AirID 7123456789";

    private String stored() {
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(RuntimeEnvironment.getApplication());
        return config == null ? null : config.getDevice();
    }

    @Test
    public void getTakesTheReaderCentralAnswersStoresItAndConnects() throws IOException {
        host.step("central=" + NAME);
        // Central has no default: its select activity answers.
        Robolectric.setupContentProvider(CentralStandIn.ConfigProvider.class, AirIDConfig.PROVIDER_AUTHORITY);
        host.step("tap=forget_air_id_button_frame");
        assertEquals(AirIDConfig.ACTION_SELECT, lastStarted());
        assertShown("air_id_image: state 1", "forget_air_id_button_text: Forget AirID", "forget_air_id_button_state: " + NAME);
        assertEquals(NAME, stored());
    }

    @Test
    public void getWithoutCentralOffersToInstallIt() throws IOException {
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
        host.step("tap=forget_air_id_button_frame");
        assertShown("toast: Please select a default AirID in AirID Central", "air_id_image: state 0");
        assertEquals(null, stored());
    }

    private void startInSharedPreferencesMode() throws Exception {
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
        host.step("central=" + NAME);
        startInSharedPreferencesMode();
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
        host.step("central=" + NAME);
        host.step("tap=forget_air_id_button_frame");
        assertEquals(NAME, stored());
        host.step("reader=" + NAME);
        host.restart();
        assertShown("title: " + NAME, "air_id_image: state 2", "forget_air_id_button_state: " + NAME);
    }

    @Test
    public void forgetStopsTheConnectorAndRemovesTheStoredReader() throws IOException {
        host.step("central=" + NAME);
        host.step("reader=" + NAME);
        host.step("tap=forget_air_id_button_frame");
        host.step("tap=forget_air_id_button_frame");
        host.step("tap=button2");
        assertShown("air_id_image: state 2");
        host.step("tap=forget_air_id_button_frame");
        assertShown("Forget the stored AirID?");
        host.step("tap=button1");
        assertShown("air_id_image: state 0", "forget_air_id_button_text: Get AirID", "forget_air_id_button_state: No AirID");
        assertEquals(null, stored());
        host.reader().setInRange(false);
        host.reader().setInRange(true);
        host.settle();
        assertShown("air_id_image: state 0");
    }
}
