/*
 * Static helpers used by the activity and service tests: they reach screens through the launcher
 * so each gets its intent, cut connectivity, and wait on background work with a time limit.
 */
package mobi.brivazo.dnschanger.rs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Opens a screen through the launcher, takes the device offline, and runs the main looper while work on other threads (pings, the VPN
 * thread) goes on.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The screen is built from the intent the launcher started, so it gets the same extras as in
     * the app.
     */
    public static <T extends Activity> T openFromLauncher(int button, Class<T> screen) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    public static void goOffline(Context context) {
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Polls every 20 ms, idling the main looper each time so work posted from background threads
     * runs, and fails after 60 seconds; the closing idle runs whatever the last step posted, so a
     * condition already true just idles once.
     */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
