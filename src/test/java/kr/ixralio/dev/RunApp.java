package kr.ixralio.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: boots the app under Robolectric from its manifest, then reads commands from standard
 * input (see AppLauncher). Run it with {@code mvn -q test-compile exec:exec@run}.
 * Not named *Test, so Surefire does not pick it up.
 */
public final class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println("FAILED: " + f.getDescription());
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
