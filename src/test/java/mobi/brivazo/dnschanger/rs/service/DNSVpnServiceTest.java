/*
 * Tests the VPN service as the connect screen starts it: the screen asks for consent, the answered
 * request yields the service intent, and runService starts the service with consent held, waiting
 * until its thread has posted the notification and saved the server. ShadowVpnBuilder records the
 * DNS servers and the interface that the builder establishes, so tests check which server was used
 * and that the interface closes. Stop paths are checked for closing the interface and, where the
 * service stops itself, for removing the notification.
 */
package mobi.brivazo.dnschanger.rs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import mobi.brivazo.dnschanger.rs.DNSConnectActivity;
import mobi.brivazo.dnschanger.rs.R;
import mobi.brivazo.dnschanger.rs.ShadowVpnBuilder;
import mobi.brivazo.dnschanger.rs.TestSupport;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;

@RunWith(RobolectricTestRunner.class)
public class DNSVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The connect screen with the user's consent given, and the service started as it asks. */
    private Activity connectScreen;

    /**
     * Selects the spinner entry, clicks the start icon and answers the screen's consent request
     * with RESULT_OK, then returns the service intent the screen started.
     */
    private Intent askFromConnectScreen(int position) {
        connectScreen = Robolectric.buildActivity(DNSConnectActivity.class).setup().get();
        ((Spinner) connectScreen.findViewById(R.id.dns_spinner_server_list)).setSelection(position);
        // Idled so the spinner's selection is handled before the icon is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        connectScreen.findViewById(R.id.dns_img_service_start_stop).performClick();
        // Runs main-looper work due within one second, after which the consent request is expected
        // to have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(connectScreen).receiveResult(shadowOf(connectScreen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<DNSVpnService> startFromConnectScreen(int position) {
        return runService(askFromConnectScreen(position));
    }

    /** Starts the service as the system does, with the VPN consent held (prepare() then gives no intent). */
    private ServiceController<DNSVpnService> runService(Intent intent) {
        // With no prepare intent, ShadowVpnBuilder's establish hands back a pipe end instead of
        // null.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<DNSVpnService> controller = Robolectric.buildService(DNSVpnService.class).create();
        // Called directly with start id 1 and no flags, as the system would deliver the intent.
        controller.get().onStartCommand(intent, 0, 1);
        // The VPN thread posts the notification, then saves the server.
        TestSupport.idleUntil(() -> shadowOf(notifications).size() == 1 && AppPref.getSelectedDns(app).getDnsName() != null);
        return controller;
    }

    /**
     * Locked means the first DNS field is disabled and the icon shows ic_service_start; unlocked
     * means the field is enabled and the icon shows ic_service_stop.
     */
    private void assertLocked(boolean locked) {
        assertEquals(!locked, connectScreen.findViewById(R.id.dns_et_dns_1).isEnabled());
        ImageView icon = connectScreen.findViewById(R.id.dns_img_service_start_stop);
        assertEquals(locked ? R.drawable.ic_service_start : R.drawable.ic_service_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The VPN thread closes the interface once the stop request has ended its loop; a closed one has no fd. */
    private void assertInterfaceClosed(ServiceController<DNSVpnService> controller) {
        ParcelFileDescriptor vpnInterface = ((ShadowVpnBuilder) Shadow.extract(controller.get().builder)).established;
        TestSupport.idleUntil(() -> {
            try {
                // getFd throws IllegalStateException once the descriptor is closed, which ends the
                // wait.
                vpnInterface.getFd();
                return false;
            } catch (IllegalStateException closed) {
                return true;
            }
        });
    }

    @Test
    public void startEstablishesTheVpnNotifiesAndSavesTheServer() {
        ServiceController<DNSVpnService> controller = startFromConnectScreen(1);
        ShadowVpnBuilder builder = Shadow.extract(controller.get().builder);
        assertNotNull(builder.established);
        assertEquals("[1.1.1.1]", builder.dnsServers.toString());

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("DNS Changer - Connected", shadowOf(notification).getContentTitle().toString());
        assertEquals("Cloudflare DNS : 1.1.1.1", shadowOf(notification).getContentText().toString());
        assertEquals("Disconnect", notification.actions[0].title.toString());
        // The ongoing flag keeps the notification from being swiped away while connected.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Cloudflare DNS", AppPref.getSelectedDns(app).getDnsName());
        assertLocked(true);
    }

    @Test
    public void withoutAServerItTakesGoogleDnsAndSaysSo() {
        // The second start is the system's restart of the sticky service, which hands over no intent.
        for (Intent intent : new Intent[]{new Intent(app, DNSVpnService.class), null}) {
            ServiceController<DNSVpnService> controller = runService(intent);
            assertEquals("[8.8.8.8]", ((ShadowVpnBuilder) Shadow.extract(controller.get().builder)).dnsServers.toString());
            assertEquals("Google DNS", AppPref.getSelectedDns(app).getDnsName());
            // Destroyed so that the next start begins with a fresh service.
            controller.destroy();
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Something went wrong try again (Default DNS Connected)!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutVpnConsentNothingConnectsAndTheScreenShowsStopped() {
        // Without setPrepareResult(null), prepare() gives an intent, as the screen's consent
        // request shows, so establish() returns null.
        ServiceController<DNSVpnService> controller = Robolectric.buildService(DNSVpnService.class).create();
        controller.get().onStartCommand(askFromConnectScreen(0), 0, 1);
        // Waits for either outcome so the test ends instead of timing out, then requires that no
        // notification was posted.
        TestSupport.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf() || shadowOf(notifications).size() > 0);
        assertEquals(0, shadowOf(notifications).size());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // With no connection made, the screen returns to unlocked.
        assertLocked(false);
    }

    @Test
    public void stoppedByTheSystemItClosesTheInterface() {
        ServiceController<DNSVpnService> controller = startFromConnectScreen(0);
        // A destroy without stopSelf is the system ending the service, and the VPN thread must
        // still close the interface.
        controller.destroy();
        assertInterfaceClosed(controller);
    }

    @Test
    public void iconAgainStopsTheService() {
        ServiceController<DNSVpnService> controller = startFromConnectScreen(0);
        // A second click on the icon while connected asks the service to stop itself.
        connectScreen.findViewById(R.id.dns_img_service_start_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, the saved server name is cleared and the notification removed.
        assertNull(AppPref.getSelectedDns(app).getDnsName());
        assertEquals(0, shadowOf(notifications).size());
        assertInterfaceClosed(controller);
        ImageView icon = connectScreen.findViewById(R.id.dns_img_service_start_stop);
        // The icon is back to ic_service_stop, the unlocked look.
        assertEquals(R.drawable.ic_service_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationDisconnectStopsTheService() throws Exception {
        ServiceController<DNSVpnService> controller = startFromConnectScreen(0);
        // Sends the notification's Disconnect action as a tap would.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertInterfaceClosed(controller);
        assertLocked(false);
    }
}
