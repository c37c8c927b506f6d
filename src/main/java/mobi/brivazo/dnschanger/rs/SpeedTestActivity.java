/*
 * Runs a ping-based speed test over the app's DNS server list and shows the servers sorted fastest
 * first, so the user can pick one to connect to. SetView builds the screen and starts a
 * SpeedTestDataAsync scan. The scan pings each server's addresses in the background, shows
 * progress as a count, and when it finishes moves the answered servers into the static list that
 * the adapter displays. That static list and adapter are also used by changeInList, so entries can
 * be added, replaced or removed from outside. Each resume loads banner and interstitial ads after
 * preference and consent checks, and leaving the screen may first show the interstitial.
 */
package mobi.brivazo.dnschanger.rs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mobi.brivazo.dnschanger.rs.adapters.DNSSpeedTestAdapter;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.model.SpeedTestData;

public class SpeedTestActivity extends AppCompatActivity {

    /**
     * Static, so changeInList and the static sort can reach it without an instance. It outlives
     * any one activity, and each new SetView builds a fresh adapter over this same list.
     */
    static ArrayList<SpeedTestData> array_speed_test_data = new ArrayList<>();
    /**
     * Rebuilt in every SetView. changeInList notifies whichever adapter was built last.
     */
    static DNSSpeedTestAdapter adapter_dns_speed_test;
    InterstitialAd ad_mob_interstitial;
    AdRequest interstitial_adRequest;
    AdRequest banner_adRequest;
    Animation push_animation;
    Context mContext;
    /**
     * Kept so BackScreen can cancel a scan that is still running when the screen closes.
     */
    SpeedTestDataAsync speed_test_task = null;
    LinearLayout lin_loader_view;
    TextView txt_process_count;
    Button btn_begin_test;
    RecyclerView rv_dns_data;
    RelativeLayout rel_ad_layout;

    /**
     * The checks run in order: ads not removed, device online, then consent. Only EEA users who
     * have not set consent go to the consent process. Anyone else who passes the first two checks
     * goes straight to AdsProcess, and anyone who fails either one has the ad area hidden.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(SpeedTestActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        EUGeneralClass.DoConsentProcess(SpeedTestActivity.this, SpeedTestActivity.this);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    /**
     * Ads load only when the store-user preference is set. Otherwise the ad area is hidden.
     */
    private void AdsProcess() {
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    /**
     * Cancelling the scan stops its loop before the next server, so it does not keep pinging after
     * the screen is gone.
     */
    private void BackScreen() {
        if (speed_test_task != null) {
            speed_test_task.cancel(true);
        }
        finish();
        AppConstants.overridePendingTransitionExit(SpeedTestActivity.this);
    }

    /**
     * Needs a network connection but does not check StartActivity.isScanRunning. RefreshProcess
     * does the reverse. The list is cleared and the adapter notified before the task starts, so
     * old results disappear at once.
     */
    private void BeginSpeedTest() {
        if (AppConstants.isNetworkConnected(mContext)) {
            array_speed_test_data.clear();
            adapter_dns_speed_test.notifyDataSetChanged();
            speed_test_task = new SpeedTestDataAsync();
            speed_test_task.execute();
        } else {
            String message = mContext.getString(R.string.lbl_not_connected);
            EUGeneralClass.ShowErrorToast(mContext, message);
        }
    }

    /**
     * Finishes any DNSConnectActivity that is already open before starting a new one, so only one
     * instance stays on the stack. This screen then closes itself.
     */
    private void DNSConnectScreen() {
        if (DNSConnectActivity.dns_connect_activity != null) {
            DNSConnectActivity.dns_connect_activity.finish();
        }
        startActivity(new Intent(SpeedTestActivity.this, DNSConnectActivity.class));
        finish();
        AppConstants.overridePendingTransitionExit(SpeedTestActivity.this);
    }

    /**
     * Callers reach this only when ad_mob_interstitial is non-null.
     */
    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the reference once the ad is shown keeps the same ad object from
                    // being shown twice.
                    ad_mob_interstitial = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Closing the ad leads on to BackScreen, so leaving the screen finishes after
                    // the user dismisses the ad.
                    BackScreen();
                }
            });
        }
        ad_mob_interstitial.show(SpeedTestActivity.this);
        EUGeneralHelper.is_show_open_ad = false;
    }

    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    /**
     * The "npa" = "1" extras, which ask for non-personalized ads, are attached only when
     * SHOW_NON_PERSONALIZE_ADS is set. The banner is sized to the current screen width by
     * getAdSize.
     */
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);
        // Replaces the banner of an earlier resume, so only one shows.
        rel_ad_layout.removeAllViews();
        rel_ad_layout.addView(adView);
    }

    /**
     * Loading is asynchronous. ad_mob_interstitial stays null until onAdLoaded runs, so pressing
     * back before then just leaves without an ad.
     */
    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }
            // The same non-personalized extras rule as the banner decides which request is used.
            InterstitialAd.load(SpeedTestActivity.this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            ad_mob_interstitial = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            ad_mob_interstitial = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses to start while StartActivity.isScanRunning is true and shows a wait message instead.
     * Unlike BeginSpeedTest, it does not check the network first.
     */
    private void RefreshProcess() {
        if (!StartActivity.isScanRunning) {
            array_speed_test_data.clear();
            adapter_dns_speed_test.notifyDataSetChanged();
            speed_test_task = new SpeedTestDataAsync();
            speed_test_task.execute();
        } else {
            String message = mContext.getString(R.string.wait_message);
            EUGeneralClass.ShowInfoToast(mContext, message);
        }
    }

    /**
     * The adapter must be built before the closing BeginSpeedTest call, because that call notifies
     * it. The scan therefore starts as soon as the screen opens.
     */
    private void SetView() {
        setContentView(R.layout.activity_speed_test);
        mContext = SpeedTestActivity.this;
        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);
        setUpActionBar();
        lin_loader_view = findViewById(R.id.speed_test_lin_loader_view);
        txt_process_count = findViewById(R.id.speed_test_txt_count_process);
        rv_dns_data = findViewById(R.id.speed_test_rv_dns_data);
        btn_begin_test = findViewById(R.id.speed_test_btn_begin);

        adapter_dns_speed_test = new DNSSpeedTestAdapter(mContext, array_speed_test_data, new DNSSpeedTestAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Sets the flag, stores the chosen server, and then opens the connect screen.
                AppConstants.is_come_from_speed_test = true;
                AppPref.setSelectedDns(array_speed_test_data.get(pos), SpeedTestActivity.this);
                DNSConnectScreen();
            }
        });
        rv_dns_data.setAdapter(adapter_dns_speed_test);
        btn_begin_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeginSpeedTest();
            }
        });
        BeginSpeedTest();
    }

    /**
     * The interstitial is shown only when one has loaded and the whole app process is at least
     * STARTED, meaning in the foreground. In every other case the screen simply closes.
     */
    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    /**
     * type selects the change: 0 appends, 1 replaces the matching entry, 2 removes it.
     * Nothing happens while the list is empty, and matching uses SpeedTestData.equals.
     */
    static public void changeInList(DNSDataModel dnsDataModel, int type, float pingTime) {
        // contains, indexOf and remove all match through SpeedTestData.equals. For type 1, the
        // stored entry is swapped for the new one, which carries the new ping time. Type 0 appends
        // even when an equal entry exists, so the same server can end up listed twice.
        if (array_speed_test_data.size() > 0) {
            SpeedTestData speedTestData = new SpeedTestData(dnsDataModel, pingTime);
            if (array_speed_test_data.contains(speedTestData)) {
                if (type == 2) {
                    array_speed_test_data.remove(speedTestData);
                } else if (type == 1) {
                    array_speed_test_data.set(array_speed_test_data.indexOf(speedTestData), speedTestData);
                }
            }
            if (type == 0) {
                array_speed_test_data.add(speedTestData);
            }
            // Re-sorting after any change keeps the fastest-first order.
            sort();
            adapter_dns_speed_test.notifyDataSetChanged();
        }
    }

    private AdSize getAdSize() {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                getResources().getConfiguration().screenWidthDp);
    }

    // Returns the average ping time in ms, or Integer.MAX_VALUE when the host did not answer.
    public static float getPingTime(String url) {
        BufferedReader reader = null;
        int count = 0;
        char[] buffer = new char[4096];
        StringBuilder output = new StringBuilder();
        try {
            Runtime run = Runtime.getRuntime();
            String pingCommand = "ping -c 2 -W 4 ";
            // "-c 2" sends two echo requests and "-W 4" sets the per-reply wait. The command
            // blocks for its whole run, so it must be called off the UI thread, as doInBackground
            // does.
            Process proc = run.exec(pingCommand + url);
            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Reads until end of stream, so the full output is buffered before the process is
            // destroyed.
            while ((count = reader.read(buffer)) > 0) {
                output.append(buffer, 0, count);
            }
            reader.close();
            proc.destroy();

            String[] lines = output.toString().split("\n");

            for (int i = 0; i < lines.length; ++i) {
                String strItem = i + "        " + lines[i];
                Log.i("SpeedTestTask", strItem);
            }

            float timeSum = 0;
            int replies = 0;

            // Only indices 1 and 2 are checked, the two reply lines after the ping header. If the
            // output has fewer lines, the index error is caught below and MAX_VALUE is returned.
            for (int i = 1; i < 3; i++)
                if (lines[i].contains(" time=")) {
                    Log.i("SpeedTestTask", "time  --> " + lines[i].split(" time=")[1].split(" ")[0]);
                    // Takes the text between " time=" and the next space. For example, "time=20.4
                    // ms" adds 20.4.
                    timeSum += Float.valueOf(lines[i].split(" time=")[1].split(" ")[0]);
                    replies++;
                }
            // No parsed reply leaves the sum at 0, and that case is reported as MAX_VALUE, meaning
            // no answer.
            if (timeSum <= 0) return Integer.MAX_VALUE;
            else {
                // The sum is divided by the replies to give their mean, e.g. time=20.4 and
                // time=30.2 give 25.3, and a lone time=20.4 gives 20.4.
                return timeSum / replies;
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                e.printStackTrace();
            }
            // Any failure, including a parse or index error, gives MAX_VALUE. Only IOExceptions
            // are logged.
            return Integer.MAX_VALUE;
        }

    }

    private void setUpActionBar() {
        Toolbar toolbar_actionbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_toolbar_title_1 = findViewById(R.id.toolbar_title_1);
        TextView txt_toolbar_title_2 = findViewById(R.id.toolbar_title_2);
        txt_toolbar_title_1.setText(getResources().getString(R.string.lbl_dns));
        txt_toolbar_title_2.setText(getResources().getString(R.string.lbl_speed_test));
        ImageView img_toolbar_refresh = findViewById(R.id.tool_bar_img_refresh);
        img_toolbar_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                RefreshProcess();
            }
        });
        setSupportActionBar(toolbar_actionbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sorts in ascending order of ping value, so the lowest mean time is shown first.
     * Float.compare gives a consistent order for all float values.
     */
    private static void sort() {
        Collections.sort(array_speed_test_data, new Comparator<SpeedTestData>() {
            @Override
            public int compare(SpeedTestData first, SpeedTestData second) {
                return Float.compare(first.getPingValue(), second.getPingValue());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The interstitial is tried only for store users who have not removed ads. Everyone else
        // leaves at once.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                ShowAdMobInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(SpeedTestActivity.this);
        SetView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow follows the same path as the back button, including the possible
        // interstitial.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so ads are set up again after returning to the screen.
        AdMobConsent();
    }

    /**
     * A non-static inner class, so it writes this activity's views. A new instance is made for
     * each run, because an AsyncTask can execute only once.
     */
    class SpeedTestDataAsync extends AsyncTask<Void, Integer, Void> {

        /**
         * Set on the UI thread in onPreExecute before doInBackground reads it.
         */
        ArrayList<DNSDataModel> dataModelArrayList;
        // Filled off the UI thread and handed to the shown list in onPostExecute.
        ArrayList<SpeedTestData> results = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The shared flag makes RefreshProcess refuse another scan while this one runs.
            StartActivity.isScanRunning = true;
            btn_begin_test.setVisibility(View.GONE);
            lin_loader_view.setVisibility(View.VISIBLE);
            dataModelArrayList = AppConstants.getDnsList(mContext);
        }

        @Override
        public Void doInBackground(Void... params) {
            // A cancelled scan (the screen was left) stops before the next server.
            for (int i = 0; i < dataModelArrayList.size() && !isCancelled(); i++) {
                // Each server takes two pings in sequence, one per address, so a slow server can
                // add several seconds to the scan.
                float pingTime1 = getPingTime(dataModelArrayList.get(i).getDnsAddress());
                // -1 marks "no second address" and stays distinct from MAX_VALUE, which marks no
                // answer.
                float pingTime2 = -1;
                if (!dataModelArrayList.get(i).getDnsAddress(dataModelArrayList.get(i).getSecondDnsAddress()).isEmpty()) {
                    pingTime2 = getPingTime(dataModelArrayList.get(i).getSecondDnsAddress());
                }

                float meanTime;
                // A server is kept only if its first address answered and its second was either
                // skipped (-1) or answered. For example, 20 and 30 give 25, 20 with no second
                // address gives 20, and 20 with a silent second address is dropped.
                if (pingTime1 != Integer.MAX_VALUE && pingTime2 != Integer.MAX_VALUE && pingTime1 >= 0 && pingTime2 >= -1) {
                    if (pingTime2 == -1) {
                        meanTime = pingTime1;
                    } else {
                        meanTime = (pingTime1 + pingTime2) / 2;
                    }

                    results.add(new SpeedTestData(dataModelArrayList.get(i), meanTime));
                }
                // Progress counts servers processed, not servers answered. With 12 servers, the
                // third step shows "3/12".
                publishProgress(i + 1);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String text = String.valueOf(progress[0]) + "/" + dataModelArrayList.size();
            txt_process_count.setText(text);
        }

        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            StartActivity.isScanRunning = false;
            // Results are appended only here on the UI thread, so the displayed list and adapter
            // are never changed from the background thread.
            array_speed_test_data.addAll(results);
            sort();
            adapter_dns_speed_test.notifyDataSetChanged();
            lin_loader_view.setVisibility(View.GONE);
        }

    }

}
