/*
 * The start's host: it plays Android for MainActivity under Robolectric, with the reader, card and
 * Central stand-ins beside it. It does the start's steps, delivers the intents the app starts as
 * Android would, lets the app's looper and threads settle, and reports what is on screen.
 */
package de.lanbera.airid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanbera.airid.howto.egk.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Host {

    private final List<Intent> started = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private CentralStandIn central;
    private ReaderStandIn reader;
    private byte[] pd = sample("pd.xml");
    private byte[] vd = sample("vd.xml");

    /**
     * Starts with Bluetooth on, no reader and no Central. View animations and drawing run for
     * real, which needs a test in GraphicsMode NATIVE.
     */
    public Host() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /**
     * @return the running MainActivity, launched on first use
     */
    public MainActivity activity() {
        if (controller == null) {
            launch(Robolectric.buildActivity(MainActivity.class).create());
        }
        return controller.get();
    }

    /**
     * Starts a created MainActivity and takes it over.
     */
    public void launch(ActivityController<MainActivity> created) {
        controller = created.start().postCreate(null).resume().visible();
        settle();
    }

    /**
     * Closes the activity and launches it anew.
     */
    public MainActivity restart() {
        close();
        return activity();
    }

    /**
     * Closes the activity, which stops its connector.
     */
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            settle();
        }
    }

    public ReaderStandIn reader() {
        return reader;
    }

    public List<Intent> started() {
        return started;
    }

    /**
     * Does one step of the start, as NAME=VALUE, then lets the app settle.
     */
    public void step(String step) throws IOException {
        String name = step.substring(0, step.indexOf('='));
        String value = step.substring(step.indexOf('=') + 1);
        switch (name) {
            case "central":
                central = new CentralStandIn(RuntimeEnvironment.getApplication(), value.isEmpty() ? null : value);
                break;
            case "reader":
                reader = new ReaderStandIn(value);
                break;
            case "pd":
                pd = "none".equals(value) ? null : Files.readAllBytes(Paths.get(value));
                break;
            case "vd":
                vd = "none".equals(value) ? null : Files.readAllBytes(Paths.get(value));
                break;
            case "card":
                if ("in".equals(value)) {
                    reader.insert(new EgkStandIn(pd, vd));
                } else {
                    reader.pull();
                }
                break;
            case "tap":
                tap(value);
                break;
            case "wait":
                activity();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(Double.parseDouble(value) * 1000)));
                break;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(value));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle();
    }

    /**
     * Clicks the view with that id name in the top window.
     */
    public void tap(String id) {
        View root = topWindow();
        int resId = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        View view = root.findViewById(resId != 0 ? resId : root.getResources().getIdentifier(id, "id", "android"));
        if (view == null) {
            throw new IllegalArgumentException("No view " + id + " in the top window");
        }
        view.performClick();
    }

    /**
     * @return the root views of the windows on screen, the top one last
     */
    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity().getWindowManager())).getViews();
    }

    public View topWindow() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /**
     * Runs the main looper and delivers started intents until they have been idle for a while.
     * Running app threads count as busy for the first seconds only, since a connector without a
     * reader in range keeps searching.
     */
    public void settle() {
        long threadsUntil = System.nanoTime() + 3_000_000_000L;
        for (int quiet = 0; quiet < 4; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || System.nanoTime() < threadsUntil && appThreadsRunning();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliverIntents();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.equals("DeviceConnector") || name.startsWith("AsyncTask") || name.startsWith("pool-"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands an intent for MainActivity to the running one (it is singleTop) and a request for a
     * result to Central when it is installed.
     */
    private boolean deliverIntents() {
        if (controller == null) {
            return false;
        }
        boolean delivered = false;
        ShadowActivity shadow = shadowOf(controller.get());
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            started.add(next.intent);
            delivered = true;
            if (next.intent.getComponent() != null && MainActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                controller.newIntent(next.intent);
            } else if (central != null && next.requestCode >= 0) {
                central.answer(controller.get(), next.intent);
            }
        }
        return delivered;
    }

    /**
     * Prints the title, the texts shown in every window, the last toast and the started intents.
     */
    public void print(PrintStream out) {
        out.println("title: " + activity().getActionBar().getTitle());
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            out.println("window " + (i + 1) + ":");
            printShown(windows.get(i), out);
        }
        out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (Intent intent : started) {
            out.println("started: " + intent.toUri(0));
        }
    }

    private static void printShown(View view, PrintStream out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("  " + id + ": " + ((TextView) view).getText().toString().replace("\n", "\n  | "));
        } else if (view instanceof ImageView && view.getTag() instanceof Integer) {
            out.println("  " + id + ": state " + view.getTag());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the top window into a PNG file.
     */
    public void saveScreen(File file) throws IOException {
        View root = topWindow();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static byte[] sample(String name) throws IOException {
        try (InputStream in = Host.class.getResourceAsStream("/stubs/" + name)) {
            return in.readAllBytes();
        }
    }
}
