/*
 * Drives the speed-test screen end to end: each scan test opens it from the launcher, which starts
 * a ping scan at once, then runs the main looper until the scan ends and reads the static result
 * list and its rows. The scan covers the two servers stored before each test beside the others, so
 * six are pinged and the broadcast one is dropped, leaving five. Other tests cover refresh and
 * begin while busy or offline, leaving mid-scan, and the static getPingTime and changeInList rules
 * on a hand-built list.
 */
package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.model.SpeedTestData;

/**
 * The tall screen lets every row be laid out, since findViewHolderForAdapterPosition gives null
 * for a row that is not, and row() would then fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SpeedTestActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storeOwnServers() {
        // In the tests' network every address answers but a broadcast one, which ping refuses.
        AppPref.setCustomDNS(context, new ArrayList<>(Arrays.asList(
                new DNSDataModel("Home DNS", "10.0.0.53", ""),
                new DNSDataModel("Dead DNS", "255.255.255.255", ""))));
    }

    private static Activity openFromLauncher() {
        return TestSupport.openFromLauncher(R.id.start_btn_speed_test, SpeedTestActivity.class);
    }

    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.speed_test_rv_dns_data)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsAnsweringServersFastestFirstAndUseItSetsTheServer() {
        Activity activity = openFromLauncher();
        assertTrue(StartActivity.isScanRunning);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_test_lin_loader_view).getVisibility());
        // The shown list changes only on the UI thread, when the scan ends.
        TestSupport.idleUntil(() -> !text(activity.getWindow().getDecorView(), R.id.speed_test_txt_count_process).isEmpty());
        assertTrue(SpeedTestActivity.array_speed_test_data.isEmpty());
        TestSupport.idleUntil(() -> !StartActivity.isScanRunning);
        // Six servers were pinged, the two stored ones among them, and the loader is hidden once
        // the scan ends.
        assertEquals("6/6", text(activity.getWindow().getDecorView(), R.id.speed_test_txt_count_process));
        assertEquals(View.GONE, activity.findViewById(R.id.speed_test_lin_loader_view).getVisibility());

        ArrayList<SpeedTestData> list = SpeedTestActivity.array_speed_test_data;
        // Five remain: the broadcast server, whose ping fails, is left out while the reachable one
        // is kept.
        assertEquals(5, list.size());
        assertFalse(list.contains(new DNSDataModel("Dead DNS", "255.255.255.255", "")));
        assertTrue(list.contains(new DNSDataModel("Home DNS", "10.0.0.53", "")));
        for (int i = 0; i < list.size(); i++) {
            // Each row shows its ping with two decimals and " ms", and the rows run in
            // non-decreasing ping order, fastest first.
            assertTrue(text(row(activity, i), R.id.row_speed_txt_ping_value).matches("[0-9]*\\.[0-9]{2} ms"));
            assertTrue(i == 0 || list.get(i - 1).getPingValue() <= list.get(i).getPingValue());
        }

        // A middle row is used so that a row before it can be checked to still read "Use it"
        // afterwards.
        SpeedTestData chosen = list.get(2);
        // Using a server saves it as the selected DNS, starts the connect screen and finishes this
        // one.
        row(activity, 2).findViewById(R.id.row_speed_rel_use).performClick();
        assertEquals(chosen.getDnsName(), AppPref.getSelectedDns(context).getDnsName());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DNSConnectActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The connect screen opened with that intent selects the chosen server in its spinner and
        // shows its address in the first DNS field.
        Activity connect = Robolectric.buildActivity(DNSConnectActivity.class, intent).setup().get();
        Spinner spinner = connect.findViewById(R.id.dns_spinner_server_list);
        assertEquals(chosen.getDnsName(), DNSConnectActivity.array_dns_data.get(spinner.getSelectedItemPosition()).getDnsName());
        assertEquals(chosen.getDnsAddress(), text(connect.getWindow().getDecorView(), R.id.dns_et_dns_1));
        // With a condition already true, idleUntil only idles the main looper once, which lets the
        // rows rebind to show which server is active.
        TestSupport.idleUntil(() -> true);
        assertEquals("Active", text(row(activity, 2), R.id.row_speed_txt_use));
        assertEquals("Use it", text(row(activity, 1), R.id.row_speed_txt_use));
    }

    @Test
    public void refreshWaitsForTheRunningScanThenScansAgain() {
        Activity activity = openFromLauncher();
        activity.findViewById(R.id.tool_bar_img_refresh).performClick();
        assertEquals("Please wait, the speed test is running", ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(() -> !StartActivity.isScanRunning);
        assertEquals(5, SpeedTestActivity.array_speed_test_data.size());

        // Once idle, refresh starts a new scan at once, and its results replace the old list
        // rather than adding to it, so the count is five again.
        activity.findViewById(R.id.tool_bar_img_refresh).performClick();
        assertTrue(StartActivity.isScanRunning);
        TestSupport.idleUntil(() -> !StartActivity.isScanRunning);
        assertEquals(5, SpeedTestActivity.array_speed_test_data.size());

        TestSupport.goOffline(context);
        activity.findViewById(R.id.speed_test_btn_begin).performClick();
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertFalse(StartActivity.isScanRunning);
    }

    @Test
    public void leavingDuringAScanStopsItsPingsAndListsNothing() {
        SpeedTestActivity activity = (SpeedTestActivity) openFromLauncher();
        // The wait is on the task's own status, and once it has finished no result is listed.
        activity.onBackPressed();
        TestSupport.idleUntil(() -> activity.speed_test_task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(SpeedTestActivity.array_speed_test_data.isEmpty());
        // Each ping logs its output, whose first line starts "PING"; the server being pinged on leaving has at most two.
        assertTrue(ShadowLog.getLogsForTag("SpeedTestTask").stream().filter(log -> log.msg.contains(" PING ")).count() <= 2);
    }

    @Test
    public void pingTimeAndListChangeRules() {
        // Loopback answers, so the time is positive and below Integer.MAX_VALUE, the value given
        // for a server that does not answer.
        float ping = SpeedTestActivity.getPingTime("127.0.0.1");
        assertTrue(ping > 0 && ping < Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, SpeedTestActivity.getPingTime("255.255.255.255"), 0);

        // Offline first, so opening the screen starts no scan that would change the list this test
        // builds by hand.
        TestSupport.goOffline(context);
        Activity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        ArrayList<SpeedTestData> list = SpeedTestActivity.array_speed_test_data;
        list.clear();
        DNSDataModel a = new DNSDataModel("A", "10.0.0.1", "");
        DNSDataModel b = new DNSDataModel("B", "10.0.0.2", "");
        list.add(new SpeedTestData(a, 5));
        list.add(new SpeedTestData(b, 10));
        // C with ping 7 goes between A at 5 and B at 10, so the list stays sorted by ping.
        SpeedTestActivity.changeInList(new DNSDataModel("C", "10.0.0.3", ""), 0, 7);
        assertEquals("[A, C, B]", names(list));
        // B is matched by name, not address: its entry is replaced with the new address and ping 1
        // moves it to the front, with no second B.
        SpeedTestActivity.changeInList(new DNSDataModel("B", "10.0.0.9", ""), 1, 1);
        assertEquals("[B, A, C]", names(list));
        assertEquals("10.0.0.9", list.get(0).getDnsAddress());
        // A with ping 0 is removed instead of being placed first.
        SpeedTestActivity.changeInList(a, 2, 0);
        assertEquals("[B, C]", names(list));
        // The adapter counts the same two entries, so it reads this static list.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.speed_test_rv_dns_data)).getAdapter().getItemCount());
    }

    /**
     * Joins the entries' names in list order, giving strings such as [A, C, B].
     */
    private static String names(ArrayList<SpeedTestData> list) {
        ArrayList<String> names = new ArrayList<>();
        for (SpeedTestData data : list) {
            names.add(data.getDnsName());
        }
        return names.toString();
    }
}
