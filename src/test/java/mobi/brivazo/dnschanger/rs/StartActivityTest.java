/*
 * Opens the launcher, clicks each of its three buttons in turn and checks that the started intent
 * targets the matching screen, which then opens from that intent and shows its toolbar title.
 */
package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void launcherOpensEachScreen() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Buttons and screens pair up by index.
        int[] buttons = {R.id.start_btn_connect, R.id.start_btn_speed_test, R.id.start_btn_dns_info};
        Class<?>[] screens = {DNSConnectActivity.class, SpeedTestActivity.class, DNSConnectInfoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            start.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(start).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen is built from the intent the launcher sent, so it gets whatever extras
            // the button put there.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            assertTrue(screen.findViewById(R.id.toolbar_title_2).isShown());
            // The speed-test screen starts its scan at once: let it end.
            TestSupport.idleUntil(() -> !StartActivity.isScanRunning);
        }
    }
}
