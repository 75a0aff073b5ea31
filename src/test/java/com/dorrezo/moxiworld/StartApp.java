/*
 * Runs the real launch path once with screens saved under target/screens, to see what the app
 * draws rather than to assert anything.
 */
package com.dorrezo.moxiworld;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: the launcher activity from the manifest, then whatever the
 * app starts, each screen printed and saved under target/screens/. Run with
 * mvn -B test -Dtest=StartApp (its name is outside surefire's default includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        // No assertion follows; the test fails only if launching throws.
        new AppHost(new File("target/screens")).launch();
    }
}
