package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.service.DNSVpnService;

@RunWith(RobolectricTestRunner.class)
public class DNSConnectActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity openFromLauncher() {
        return TestSupport.openFromLauncher(R.id.start_btn_connect, DNSConnectActivity.class);
    }

    @Before
    public void storeOwnServer() {
        ArrayList<DNSDataModel> own = new ArrayList<>();
        own.add(new DNSDataModel("Home DNS", "10.0.0.53", ""));
        AppPref.setCustomDNS(context, own);
    }

    @Test
    public void spinnerListsBuiltInThenOwnServersAndPickingFillsFields() {
        Activity activity = openFromLauncher();
        Spinner spinner = activity.findViewById(R.id.dns_spinner_server_list);
        int builtIn = AppConstants.getDnsList(context).size() - 1;
        assertEquals(builtIn + 1, spinner.getCount());
        assertEquals("Google DNS", DNSConnectActivity.array_dns_data.get(0).getDnsName());
        assertEquals("Home DNS", DNSConnectActivity.array_dns_data.get(builtIn).getDnsName());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1.1.1", text(activity, R.id.dns_et_dns_1));
        assertEquals("1.0.0.1", text(activity, R.id.dns_et_dns_2));
        assertEquals("2606:4700:4700::1111", text(activity, R.id.dns_et_dns_v6_1));
        assertEquals("2606:4700:4700::1001", text(activity, R.id.dns_et_dns_v6_2));
        spinner.setSelection(builtIn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10.0.0.53", text(activity, R.id.dns_et_dns_1));
        assertEquals("Unspecified", text(activity, R.id.dns_et_dns_2));
    }

    @Test
    public void ipv6SwitchShowsAndHidesTheIpv6Fields() {
        Activity activity = openFromLauncher();
        SwitchCompat ipv6 = activity.findViewById(R.id.dns_switch_enableV6);
        View fields = activity.findViewById(R.id.dns_lin_v6_view);
        assertEquals(View.GONE, fields.getVisibility());
        ipv6.performClick();
        assertEquals(View.VISIBLE, fields.getVisibility());
        ipv6.performClick();
        assertEquals(View.GONE, fields.getVisibility());
    }

    @Test
    public void badAddressGivesErrorToastAndStartsNothing() {
        Activity activity = openFromLauncher();
        ((EditText) activity.findViewById(R.id.dns_et_dns_1)).setText("8.8.8");
        activity.findViewById(R.id.dns_img_service_start_stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Invalid Primary DNS address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void offlineGivesNotConnectedToast() {
        Activity activity = openFromLauncher();
        TestSupport.goOffline(context);
        activity.findViewById(R.id.dns_img_service_start_stop).performClick();
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validServerStartsTheServiceOnceTheUserConsents() {
        Activity activity = openFromLauncher();
        Spinner spinner = activity.findViewById(R.id.dns_spinner_server_list);
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.dns_img_service_start_stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DNSVpnService.class.getName(), service.getComponent().getClassName());
        DNSDataModel server = service.getParcelableExtra(AppConstants.DNS_MODEL_TAG);
        assertEquals("Quad9 DNS", server.getDnsName());
        assertEquals("9.9.9.9", server.getDnsAddress());
        ImageView icon = activity.findViewById(R.id.dns_img_service_start_stop);
        assertEquals(R.drawable.ic_service_start, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkValidDnsRules() {
        assertTrue(AppConstants.checkValidDns(context, "8.8.8.8", "", "", "", false, false));
        assertTrue(AppConstants.checkValidDns(context, "8.8.8.8", "Unspecified", "junk", "junk", false, false));
        assertTrue(AppConstants.checkValidDns(context, "8.8.8.8", "8.8.4.4", "2001:db8::1", "Unspecified", false, true));
        assertTrue(AppConstants.checkValidDns(context, "8.8.8.8", "", "1:2:3:4:5:6:7:8", "::1", false, true));
        assertFalse(AppConstants.checkValidDns(context, "", "8.8.4.4", "", "", false, false));
        assertFalse(AppConstants.checkValidDns(context, "Unspecified", "", "", "", false, false));
        assertFalse(AppConstants.checkValidDns(context, "dns.google", "", "", "", false, false));
        assertFalse(AppConstants.checkValidDns(context, "256.1.1.1", "", "", "", false, false));
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "8.8.4", "", "", false, false));
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "", "", "", false, true));
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "", "2001:db8::1::2", "", false, true));
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "", "1:2:3:4:5:6:7", "", false, true));
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "", "2001:db8::1", "12345::", false, true));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstants.checkValidDns(context, "8.8.8.8", "", "2001:db8::1", "g::1", true, true));
        assertEquals("Invalid Secondary IPv6 DNS address", ShadowToast.getTextOfLatestToast());
    }
}
