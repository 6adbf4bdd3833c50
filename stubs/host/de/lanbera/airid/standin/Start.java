/*
 * The start: runs MainActivity under Robolectric (the Android host) with the stand-ins, does the
 * steps given as arguments, prints what is on screen and saves the top window as a PNG file.
 * stubs/start builds the project and calls it.
 */
package de.lanbera.airid.standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric runs the app only inside a test, so the start is one.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Host host = new Host();
            for (String step : System.getProperty("start.steps").split("\n")) {
                if (!step.isEmpty()) {
                    host.step(step);
                }
            }
            host.print(System.out);
            host.saveScreen(new File(System.getProperty("start.screen", "target/screen.png")));
        }
    }
}
