package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.model.SpeedTestData;
import mobi.brivazo.dnschanger.rs.service.DNSVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DNSConnectInfoActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity info;

    private void openFromLauncher() {
        info = TestSupport.openFromLauncher(R.id.start_btn_dns_info, DNSConnectInfoActivity.class);
    }

    private String text(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        TestSupport.idleUntil(() -> true);
        return ((RecyclerView) info.findViewById(R.id.dns_info_rv_dns_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Fills the open add/edit dialog (name and the four addresses) and taps Save. */
    private static Dialog save(String... fields) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.add_dns_et_name, R.id.add_dns_et_dns_1, R.id.add_dns_et_dns_2, R.id.add_dns_et_dns_v6_1, R.id.add_dns_et_dns_v6_2};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) dialog.findViewById(ids[i])).setText(i < fields.length ? fields[i] : "");
        }
        dialog.findViewById(R.id.add_dns_btn_save).performClick();
        return dialog;
    }

    private void add(String... fields) {
        info.findViewById(R.id.dns_info_img_add_dns).performClick();
        Dialog dialog = save(fields);
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }

    private static String names(Iterable<? extends DNSDataModel> list) {
        StringBuilder names = new StringBuilder();
        for (DNSDataModel dns : list) {
            names.append(dns.getDnsName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void showsConnectionAndServiceState() {
        openFromLauncher();
        assertEquals("Tap to give permission", text(R.id.dns_info_txt_connection_name));
        assertEquals("Not connected", text(R.id.dns_info_txt_status));
        assertEquals("Not connected", text(R.id.dns_info_txt_provider));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, DNSVpnService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        AppPref.setSelectedDns(AppConstants.getDnsList(context).get(2), context);
        TestSupport.goOffline(context);
        openFromLauncher();
        assertEquals("Connected", text(R.id.dns_info_txt_status));
        assertEquals("Quad9 DNS", text(R.id.dns_info_txt_provider));
        assertEquals("Not connected", text(R.id.dns_info_txt_connection_type));
        assertEquals("Unknown", text(R.id.dns_info_txt_connection_name));
    }

    @Test
    public void ownServersAreAddedEditedAndDeletedEverywhere() {
        Activity connect = Robolectric.buildActivity(DNSConnectActivity.class).setup().get();
        Robolectric.buildActivity(SpeedTestActivity.class).setup();
        TestSupport.idleUntil(() -> !StartActivity.isScanRunning);
        openFromLauncher();
        assertEquals(View.VISIBLE, info.findViewById(R.id.dns_info_lbl_no_data).getVisibility());

        add("Home DNS", "10.0.0.53");
        add("Office DNS", "10.0.0.54", "10.0.0.55", "2001:db8::54");
        assertEquals(View.GONE, info.findViewById(R.id.dns_info_lbl_no_data).getVisibility());
        assertEquals("Office DNS", ((TextView) row(1).findViewById(R.id.row_custom_dns_name)).getText().toString());
        assertEquals("Home DNS;Office DNS;", names(AppPref.getCustomDNS(context)));
        Spinner spinner = connect.findViewById(R.id.dns_spinner_server_list);
        assertEquals(6, spinner.getCount());
        assertTrue(names(DNSConnectActivity.array_dns_data).endsWith("Home DNS;Office DNS;"));
        int index = SpeedTestActivity.array_speed_test_data.indexOf(new DNSDataModel("Office DNS", "", ""));
        SpeedTestData measured = SpeedTestActivity.array_speed_test_data.get(index);
        assertTrue(measured.getPingValue() > 0 && measured.getPingValue() < Integer.MAX_VALUE);
        assertEquals(6, SpeedTestActivity.array_speed_test_data.size());

        row(0).findViewById(R.id.row_custom_img_edit).performClick();
        assertEquals("Home DNS", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.add_dns_et_name)).getText().toString());
        Dialog edit = save("Home DNS", "10.0.0.99");
        TestSupport.idleUntil(() -> !edit.isShowing());
        assertEquals("10.0.0.99", ((TextView) row(0).findViewById(R.id.row_custom_dns_v4_1)).getText().toString());
        assertEquals("10.0.0.99", AppPref.getCustomDNS(context).get(0).getDnsAddress());
        assertEquals("10.0.0.99", DNSConnectActivity.array_dns_data.get(4).getDnsAddress());

        row(1).findViewById(R.id.row_custom_img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_conform_btn_no).performClick();
        assertEquals(2, AppPref.getCustomDNS(context).size());
        row(1).findViewById(R.id.row_custom_img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_conform_btn_yes).performClick();
        assertEquals("Home DNS;", names(AppPref.getCustomDNS(context)));
        assertEquals(5, spinner.getCount());
        assertFalse(SpeedTestActivity.array_speed_test_data.contains(new DNSDataModel("Office DNS", "", "")));

        openFromLauncher();
        assertEquals(1, ((RecyclerView) info.findViewById(R.id.dns_info_rv_dns_list)).getAdapter().getItemCount());
        assertEquals("10.0.0.99", ((TextView) row(0).findViewById(R.id.row_custom_dns_v4_1)).getText().toString());
    }

    @Test
    public void aServerAddedElsewhereReachesAnEmptyList() {
        openFromLauncher();
        ((DNSConnectInfoActivity) info).changeInList(new DNSDataModel("Lab DNS", "10.0.0.60", ""), 0, 1);
        assertEquals(1, ((RecyclerView) info.findViewById(R.id.dns_info_rv_dns_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, info.findViewById(R.id.dns_info_lbl_no_data).getVisibility());
    }

    @Test
    public void addDialogRejectsBadEntries() {
        AppPref.setCustomDNS(context, new ArrayList<>(Collections.singletonList(new DNSDataModel("Home DNS", "10.0.0.53", ""))));
        openFromLauncher();
        add("Home DNS", "10.0.0.54");
        assertEquals("DNS name is already exist!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppPref.getCustomDNS(context).size());

        info.findViewById(R.id.dns_info_img_add_dns).performClick();
        Dialog dialog = save("", "10.0.0.54");
        assertEquals("Enter a DNS name", ShadowToast.getTextOfLatestToast());
        save("Lab DNS", "10.0.0");
        assertEquals("Invalid Primary DNS address", ShadowToast.getTextOfLatestToast());
        save("Lab DNS", "10.0.0.54", "", "", "2001:db8::1");
        assertEquals("Invalid Primary IPv6 DNS address", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.add_dns_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, AppPref.getCustomDNS(context).size());
    }
}
