package kr.ixralio.dev;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Boots the launcher activity (AppHost) and runs one command a line from standard input, as the
 * native game or the person at the screen would; see AppHost.run for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        if (!"false".equals(System.getProperty("app.log"))) ShadowLog.stream = System.out;
        AppHost host = AppHost.launch();
        host.nativeSideToStdout();
        System.out.println("ready: " + host.top().getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
        }
        host.shutdown();
    }
}
