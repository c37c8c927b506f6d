/*
 * Lets the user pick a DNS server entry from a spinner or type addresses, then starts or stops a
 * VPN service that applies them. The views, the server list and the current selection are held in
 * static fields, so static methods such as onDnsSelected and changeInList can update this screen
 * from elsewhere; these fields are valid only after SetView has run. Starting runs startConnect,
 * then VpnService.prepare, then onActivityResult, then startService. Stopping sends a local
 * broadcast instead. A registered receiver turns connectivity and status broadcasts into setInfo
 * calls, which sync the icon, the field locks and is_running. On each resume, stored flags decide
 * whether ads load, and back navigation may show an interstitial before finishing.
 */
package mobi.brivazo.dnschanger.rs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.adapters.DNSListSpinnerAdapter;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;
import mobi.brivazo.dnschanger.rs.service.DNSVpnService;

public class DNSConnectActivity extends AppCompatActivity {
   /**
    * Set true on any press of the start/stop button and reset to false in SetView; the receiver
    * reads it on connectivity changes.
    */
   private boolean isConnectClicked = false;
   /**
    * Static reference to the most recently created instance, assigned in SetView.
    */
   public static Activity dns_connect_activity;
   static EditText et_dns_1;
   static EditText et_dns_2;
   static EditText et_dns_v6_1;
   static EditText et_dns_v6_2;
   static Context mContext;
   static DNSListSpinnerAdapter adapter_dns_spinner;
   /**
    * Replaced in SetView by AppConstants.getDnsList and passed to the spinner adapter, so
    * changeInList edits the very list the adapter shows and then notifies it.
    */
   static ArrayList<DNSDataModel> array_dns_data = new ArrayList<>();
   static Spinner spinner_dns_server_list;
   static DNSDataModel selected_dns_data = new DNSDataModel();
   InterstitialAd ad_mob_interstitial;
   /**
    * This screen's own view of the service state; the button's click handler uses it to choose
    * between stopping and starting.
    */
   boolean is_running;
   ImageView img_start_stop_connection;
   /**
    * True until the spinner's first onItemSelected callback, which fires after the adapter and
    * selection are set in SetView; it keeps that initial callback from restarting a running
    * service.
    */
   boolean isFirst;
   /**
    * Request code 1001, passed to startActivityForResult for the VPN consent screen and matched
    * again in onActivityResult.
    */
   int RC_DNS_SERVICE_ON_OFF;
   AdRequest banner_adRequest;
   DnsChangeReceiver dns_change_receiver;
   LinearLayout lin_dns_v6_view;
   AdRequest interstitial_adRequest;
   Animation push_animation;
   RelativeLayout rel_ad_layout;
   SwitchCompat switch_enable_v6;

   public DNSConnectActivity() {
      this.RC_DNS_SERVICE_ON_OFF = 1001;
      this.is_running = false;
      this.isFirst = true;
      this.dns_change_receiver = new DnsChangeReceiver();
   }

   /**
    * Keeps the button and fields in step with the service while the screen is open; it is
    * registered in setReceiver and unregistered in onDestroy.
    */
   public class DnsChangeReceiver extends BroadcastReceiver {
      @Override // android.content.BroadcastReceiver
      public void onReceive(Context context, Intent intent) {
         // Intents without an action are ignored entirely.
         if (intent.getAction() != null) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
               boolean serviceIsRunning = DNSConnectActivity.isServiceRunning();
               DNSConnectActivity.this.setInfo(serviceIsRunning);
               if (serviceIsRunning && DNSConnectActivity.this.isConnectClicked) {
               }
            }
            // The stop extra is checked first, so it wins if both extras are true; when neither is
            // true the shown state stays unchanged.
            if ("com.technoapps.dnschanger.chnageStatus".equals(intent.getAction())) {
               if (intent.getBooleanExtra(AppConstants.isServiceStop, false)) {
                  DNSConnectActivity.this.setInfo(false);
               } else if (intent.getBooleanExtra(AppConstants.isServiceStart, false)) {
                  DNSConnectActivity.this.setInfo(true);
               }
            }
         }
      }
   }

   /**
    * Does not stop the service directly: it sends the local "stop_kill" broadcast carrying the
    * model, for whatever local receiver listens for that action. The local state and icon are
    * switched to stopped at once, without waiting for confirmation; the fields are re-enabled only
    * later, by setInfo.
    */
   private void stopService(DNSDataModel dns_data_model) {
      Intent local = new Intent("stop_kill");
      local.putExtra(AppConstants.DNS_MODEL_TAG, dns_data_model);
      local.putExtra(AppConstants.isServiceStop, false);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(local);
      this.is_running = false;
      this.img_start_stop_connection.setImageResource(R.drawable.ic_service_stop);
   }

   /**
    * Copies the four addresses of the current selection into the text fields without moving the
    * spinner.
    */
   private static void onSelected() {
      et_dns_1.setText(selected_dns_data.getDnsAddress());
      et_dns_2.setText(selected_dns_data.getSecondDnsAddress());
      et_dns_v6_1.setText(selected_dns_data.getDnsV6address());
      et_dns_v6_2.setText(selected_dns_data.getSecondDnsV6address());
   }

   /**
    * The selection is replaced even when the model is not in the list, but the spinner and fields
    * change only when an equal entry exists. Moving the spinner to a new position also fires
    * onItemSelected, which can restart a running service once isFirst is false.
    */
   public static void onDnsSelected(DNSDataModel dnsDataModel) {
      selected_dns_data = dnsDataModel;
      if (array_dns_data.contains(dnsDataModel)) {
         spinner_dns_server_list.setSelection(array_dns_data.indexOf(selected_dns_data));
         et_dns_1.setText(selected_dns_data.getDnsAddress());
         et_dns_2.setText(selected_dns_data.getSecondDnsAddress());
         et_dns_v6_1.setText(selected_dns_data.getDnsV6address());
         et_dns_v6_2.setText(selected_dns_data.getSecondDnsV6address());
      }
   }

   /**
    * Status 0 appends, 1 replaces the entry equal to the argument at that entry's index, and 2
    * removes it; any other code changes nothing but still notifies the adapter. For example,
    * status 1 with a model equal to the item at index 3 stores the new object at index 3. When the
    * list is empty the call does nothing at all, not even an add.
    */
   public static void changeInList(DNSDataModel dns_data, int status) {
      if (array_dns_data.size() > 0) {
         if (status == 2) {
            array_dns_data.remove(dns_data);
         } else if (status == 1) {
            if (array_dns_data.contains(dns_data)) {
               array_dns_data.set(array_dns_data.indexOf(dns_data), dns_data);
            }
         } else if (status == 0) {
            array_dns_data.add(dns_data);
         }
         adapter_dns_spinner.notifyDataSetChanged();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppConstants.overridePendingTransitionEnter(this);
      SetView();
   }

   private void SetView() {
      // The static fields are filled before any listener can run; setReceiver and setInfo come
      // last because they use the button and the fields.
      setContentView(R.layout.activity_dns_connect);
      mContext = this;
      dns_connect_activity = this;
      this.isConnectClicked = false;
      this.push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);
      setUpActionBar();
      spinner_dns_server_list = findViewById(R.id.dns_spinner_server_list);
      this.lin_dns_v6_view = findViewById(R.id.dns_lin_v6_view);
      et_dns_1 = findViewById(R.id.dns_et_dns_1);
      et_dns_2 = findViewById(R.id.dns_et_dns_2);
      et_dns_v6_1 = findViewById(R.id.dns_et_dns_v6_1);
      et_dns_v6_2 = findViewById(R.id.dns_et_dns_v6_2);
      this.switch_enable_v6 = findViewById(R.id.dns_switch_enableV6);
      this.img_start_stop_connection = findViewById(R.id.dns_img_service_start_stop);
      // The list and the stored selection must be loaded before the adapter is built on that list.
      array_dns_data = AppConstants.getDnsList(mContext);
      selected_dns_data = AppPref.getSelectedDns(mContext);
      adapter_dns_spinner = new DNSListSpinnerAdapter(mContext, 0, array_dns_data);
      adapter_dns_spinner.setDropDownViewResource(R.layout.spinner_dropdown_list);
      spinner_dns_server_list.setAdapter(adapter_dns_spinner);
      spinner_dns_server_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override // android.widget.AdapterView.OnItemSelectedListener
         public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes array_dns_data directly because the adapter was built on that
            // list.
            DNSConnectActivity.selected_dns_data = DNSConnectActivity.array_dns_data.get(position);
            DNSConnectActivity.onSelected();
            // Example: on opening, the first callback sees isFirst true, so nothing restarts.
            // Picking another server later while the service runs calls startConnect, which stops
            // the service and starts it again with the new selection.
            if (!DNSConnectActivity.this.isFirst && DNSConnectActivity.isServiceRunning()) {
               DNSConnectActivity.this.startConnect();
            }
            DNSConnectActivity.this.isFirst = false;
         }

         @Override // android.widget.AdapterView.OnItemSelectedListener
         public void onNothingSelected(AdapterView<?> adapterView) {
         }
      });
      // Moves the spinner to the stored selection. If that selection is not in the list, the
      // spinner's first callback fills the fields from whatever position it shows.
      onDnsSelected(selected_dns_data);
      this.img_start_stop_connection.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            view.startAnimation(DNSConnectActivity.this.push_animation);
            DNSConnectActivity.this.isConnectClicked = true;
            // Trimmed field values are validated together with the IPv6 switch state; on a failed
            // check the click does nothing more.
            String dns_1 = DNSConnectActivity.et_dns_1.getText().toString().trim();
            String dns_2 = DNSConnectActivity.et_dns_2.getText().toString().trim();
            String dns_v6_1 = DNSConnectActivity.et_dns_v6_1.getText().toString().trim();
            String dns_v6_2 = DNSConnectActivity.et_dns_v6_2.getText().toString().trim();
            boolean isEnable_V6_dns = DNSConnectActivity.this.switch_enable_v6.isChecked();
            if (AppConstants.checkValidDns(DNSConnectActivity.mContext, dns_1, dns_2, dns_v6_1, dns_v6_2, true, isEnable_V6_dns)) {
               // A running service is stopped. Starting requires a network connection, otherwise
               // an error toast is shown.
               if (DNSConnectActivity.this.is_running) {
                  DNSConnectActivity.this.stopService(DNSConnectActivity.selected_dns_data);
               } else if (AppConstants.isNetworkConnected(DNSConnectActivity.mContext)) {
                  DNSConnectActivity.this.startConnect();
               } else {
                  EUGeneralClass.ShowErrorToast(DNSConnectActivity.mContext, DNSConnectActivity.mContext.getString(R.string.lbl_not_connected));
               }
            }
         }
      });
      this.switch_enable_v6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The IPv6 fields are visible only while the switch is on, and gone otherwise.
            if (b) {
               DNSConnectActivity.this.lin_dns_v6_view.setVisibility(View.VISIBLE);
            } else {
               DNSConnectActivity.this.lin_dns_v6_view.setVisibility(View.GONE);
            }
         }
      });
      setReceiver();
      // Brings the screen in line with a service that was already running before it opened:
      // running icon and locked fields.
      setInfo(isServiceRunning());
   }

   /**
    * Any running service is told to stop first. VPN preparation then waits 1000 ms on a Handler
    * bound to the calling thread's looper, which keeps the stop broadcast and the new start apart.
    */
   private void startConnect() {
      if (isServiceRunning()) {
         stopService(selected_dns_data);
      }
      new Handler().postDelayed(new Runnable() {
         public void run() {
            // prepare returns null when the app already holds VPN consent. In that case
            // onActivityResult is called directly with RESULT_OK, so both paths start the
            // service the same way.
            Intent in = VpnService.prepare(DNSConnectActivity.mContext);
            if (in != null) {
               DNSConnectActivity.this.startActivityForResult(in, DNSConnectActivity.this.RC_DNS_SERVICE_ON_OFF);
            } else {
               DNSConnectActivity.this.onActivityResult(DNSConnectActivity.this.RC_DNS_SERVICE_ON_OFF, RESULT_OK, null);
            }
         }
      }, 1000);
   }

   /**
    * An anchored adaptive banner sized to the current screen width in dp.
    */
   private AdSize getAdSize() {
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == this.RC_DNS_SERVICE_ON_OFF && resultCode == RESULT_OK) {
         Intent intent = new Intent(mContext, DNSVpnService.class);
         intent.putExtra(AppConstants.DNS_MODEL_TAG, selected_dns_data);
         mContext.startService(intent);
         this.is_running = true;
         this.img_start_stop_connection.setImageResource(R.drawable.ic_service_start);
      }
   }

   public static boolean isServiceRunning() {
      // This needs mContext, so SetView must have run first.
      return AppConstants.isServiceRunning(mContext);
   }

   /**
    * Only the four text fields are locked while running; the spinner stays usable. When the
    * speed-test screen's static adapter has been created, its selectedDns method is also called.
    */
   private void setInfo(boolean isRunning) {
      if (isRunning) {
         this.img_start_stop_connection.setImageResource(R.drawable.ic_service_start);
      } else {
         this.img_start_stop_connection.setImageResource(R.drawable.ic_service_stop);
      }
      et_dns_1.setEnabled(!isRunning);
      et_dns_2.setEnabled(!isRunning);
      et_dns_v6_1.setEnabled(!isRunning);
      et_dns_v6_2.setEnabled(!isRunning);
      this.is_running = isRunning;
      if (SpeedTestActivity.adapter_dns_speed_test != null) {
         SpeedTestActivity.adapter_dns_speed_test.selectedDns();
      }
   }

   @Override
   public void onDestroy() {
      // unregisterReceiver throws if the receiver is not registered; that exception is caught and
      // printed so destruction finishes.
      super.onDestroy();
      try {
         unregisterReceiver(this.dns_change_receiver);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void setReceiver() {
      // Both actions share one filter. The receiver is registered on mContext, which SetView set
      // to this activity, so onDestroy's unregisterReceiver matches it.
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      intentFilter.addAction("com.technoapps.dnschanger.chnageStatus");
      mContext.registerReceiver(this.dns_change_receiver, intentFilter);
   }

   @Override
   protected void onResume() {
      // The ad decision is redone on every resume, so the ad area reflects flags changed while
      // other screens were open.
      super.onResume();
      AdMobConsent();
   }

   /**
    * REMOVE_ADS or being offline hides the ad area. An EEA user gets ads only after consent has
    * been recorded, otherwise the consent process runs; other users go straight to AdsProcess.
    */
   private void AdMobConsent() {
      if (FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
         HideViews();
      } else if (EUGeneralClass.isOnline(this)) {
         if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
            if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
               AdsProcess();
            } else {
               EUGeneralClass.DoConsentProcess(this, this);
            }
         } else {
            AdsProcess();
         }
      } else {
         HideViews();
      }
   }

   private void AdsProcess() {
      // Ads load only when the GOOGLE_PLAY_STORE_USER_ONLY flag is set; in every other case the ad
      // area is hidden.
      if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
         LoadAdMobBannerAd();
         LoadAdMobInterstitialAd();
         return;
      }
      HideViews();
   }

   private void HideViews() {
      this.rel_ad_layout = findViewById(R.id.ad_layout);
      this.rel_ad_layout.setVisibility(View.GONE);
   }

   private void LoadAdMobBannerAd() {
      Bundle extras = new Bundle();
      // The "npa" extra set to "1" asks for non-personalized ads; it is attached only when
      // SHOW_NON_PERSONALIZE_ADS is set.
      extras.putString("npa", "1");
      if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
         this.banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
      } else {
         this.banner_adRequest = new AdRequest.Builder().build();
      }
      this.rel_ad_layout = findViewById(R.id.ad_layout);
      this.rel_ad_layout.setVisibility(View.VISIBLE);
      // A new banner view replaces the one of an earlier resume, so only one shows.
      AdView mAdView = new AdView(this);
      mAdView.setAdSize(getAdSize());
      mAdView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
      mAdView.loadAd(this.banner_adRequest);
      this.rel_ad_layout.removeAllViews();
      this.rel_ad_layout.addView(mAdView);
   }

   private void LoadAdMobInterstitialAd() {
      try {
         Bundle extras = new Bundle();
         extras.putString("npa", "1");
         if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            this.interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
         } else {
            this.interstitial_adRequest = new AdRequest.Builder().build();
         }
         // The callback stores the loaded ad, or null on failure, in ad_mob_interstitial, which
         // ShowAdMobInterstitialAd checks before showing.
         InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, this.interstitial_adRequest, new InterstitialAdLoadCallback() {
            @Override // com.google.android.gms.ads.AdLoadCallback
            public void onAdLoaded(InterstitialAd interstitialAd) {
               DNSConnectActivity.this.ad_mob_interstitial = interstitialAd;
            }

            @Override // com.google.android.gms.ads.AdLoadCallback
            public void onAdFailedToLoad(LoadAdError loadAdError) {
               DNSConnectActivity.this.ad_mob_interstitial = null;
            }
         });
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override // android.app.Activity
   public void onBackPressed() {
      // The interstitial is tried only for flagged store users who have not removed ads; everyone
      // else finishes directly.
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

   /**
    * The ad is shown only when it has loaded and the app process is at least STARTED; otherwise
    * the screen finishes at once.
    */
   private void ShowAdMobInterstitialAd() {
      if (this.ad_mob_interstitial != null) {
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
    * Finishing is deferred to the dismissal callback. The field is cleared as soon as the ad
    * shows, so a later back press cannot show the same ad again.
    */
   private void DisplayInterstitialAd() {
      if (this.ad_mob_interstitial != null) {
         this.ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdDismissedFullScreenContent() {
               DNSConnectActivity.this.BackScreen();
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdFailedToShowFullScreenContent(AdError adError) {
            }

            @Override // com.google.android.gms.ads.FullScreenContentCallback
            public void onAdShowedFullScreenContent() {
               DNSConnectActivity.this.ad_mob_interstitial = null;
            }
         });
      }
      this.ad_mob_interstitial.show(this);
      EUGeneralHelper.is_show_open_ad = false;
   }

   /**
    * The exit transition is applied right after finish so the screen animates out.
    */
   private void BackScreen() {
      finish();
      AppConstants.overridePendingTransitionExit(this);
   }

   /**
    * The built-in title is hidden in favour of the two toolbar text views, and the up arrow is
    * enabled; its click is handled in onOptionsItemSelected.
    */
   private void setUpActionBar() {
      Toolbar mToolbar = findViewById(R.id.toolbar_actionbar);
      TextView toolbar_title_1 = findViewById(R.id.toolbar_title_1);
      TextView toolbar_title_2 = findViewById(R.id.toolbar_title_2);
      toolbar_title_1.setText(getResources().getString(R.string.lbl_dns));
      toolbar_title_2.setText(getResources().getString(R.string.lbl_checker));
      setSupportActionBar(mToolbar);
      ActionBar ab = getSupportActionBar();
      ab.setDisplayShowTitleEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
   }

   @Override // android.app.Activity
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.blank_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override // android.app.Activity
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow goes through onBackPressed, so it follows the same ad and finish path as the
      // back key.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
      }
      return super.onOptionsItemSelected(item);
   }
}
