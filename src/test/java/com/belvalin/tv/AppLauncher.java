package com.belvalin.tv;

import com.belvalin.stub.MediaServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test): starts the stand-in media server unless -Dserver names
 * one, stores -Dserver and -Dpassword as the app's settings, launches the app under Robolectric,
 * lets it run for -Dseconds and prints what the current screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "");
        MediaServer stub = null;
        if (server.isEmpty()) {
            stub = new MediaServer(0, "belvalin", "hgtv");
            server = stub.url();
            System.out.println("stand-in media server on " + server);
        }
        Host.settings(server, System.getProperty("password", ""));
        Host host = new Host();
        host.launch();
        host.run(Integer.getInteger("seconds", 6) * 1000L);
        System.out.println("== " + host.current.getClass().getSimpleName() + " ==");
        System.out.print(host.screen());
        if (stub != null) stub.stop();
    }
}
