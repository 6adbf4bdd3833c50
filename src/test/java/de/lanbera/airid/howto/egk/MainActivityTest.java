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

import de.lanbera.airid.standin.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host();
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
}
