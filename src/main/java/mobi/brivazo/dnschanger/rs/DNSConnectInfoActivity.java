/*
 * Shows the current network and the active DNS provider, and lets the user add, edit and delete
 * custom DNS entries that are saved through AppPref. SetView, called from onCreate, binds the
 * views, fills the status text through setInfo and setProviderInfo, and wires the list adapter and
 * the dialogs. Each add, edit or delete changes the in-memory list, then the adapter, then the
 * saved prefs, then the lists held by SpeedTestActivity and DNSConnectActivity. The context,
 * activity and status views are static, so setInfo and setProviderInfo only work after SetView has
 * assigned them. The ad flow runs on every resume, and the back button may show a loaded
 * interstitial before the screen finishes.
 */
package mobi.brivazo.dnschanger.rs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import androidx.core.app.ActivityCompat;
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

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.adapters.CustomDnsAdapter;
import mobi.brivazo.dnschanger.rs.apputilities.AppPref;
import mobi.brivazo.dnschanger.rs.model.DNSDataModel;

public class DNSConnectInfoActivity extends AppCompatActivity {
    /**
     * Assigned in SetView; the dialogs and the AppPref calls read it, so it holds the most
     * recently created instance of this screen.
     */
    static Context mContext;

    /**
     * Assigned to the current instance in SetView.
     */
    public static Activity dns_connect_info_activity;

    RecyclerView rv_custom_dns_list;
    /**
     * The initial empty list is replaced in SetView by the saved entries; every add, edit and
     * delete below changes this list before notifying the adapter and saving it.
     */
    ArrayList<DNSDataModel> array_dns_data = new ArrayList<>();
    CustomDnsAdapter custom_dns_adapter;
    TextView txt_no_data;

    ImageView img_add_dns;

    Animation push_animation;

    /**
     * Static so the static setInfo and setProviderInfo can write to them; they stay null until
     * SetView looks them up.
     */
    static TextView txt_connection_type, txt_connection_name, txt_connection_status, txt_connection_provider;
    LinearLayout lin_connection_name;

    RelativeLayout rel_ad_layout;

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context, null permissions or an empty list, it returns true without checking anything.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    //Ad Mob
    InterstitialAd ad_mob_interstitial;
    /**
     * Rebuilt on each load, so the non-personalized setting is read again every time.
     */
    AdRequest banner_adRequest;
    AdRequest interstitial_adRequest;

    /**
     * Decides on each resume whether ads load. The REMOVE_ADS flag or an offline device hides the
     * ad container. EEA users go through EUGeneralClass.DoConsentProcess until ADS_CONSENT_SET is
     * true, and other users go straight to AdsProcess. Example: online, EEA_USER true and
     * ADS_CONSENT_SET false starts the consent process and sends no ad request on this resume.
     */
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(this)) {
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
        } else {
            HideViews();
        }
    }

    private void AdsProcess() {
        // Ads load only when GOOGLE_PLAY_STORE_USER_ONLY is true; otherwise the container is
        // hidden.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    /**
     * When SHOW_NON_PERSONALIZE_ADS is set, the request carries the "npa" = "1" extra, which asks
     * AdMob for non-personalized ads. The method then puts a new adaptive banner into the ad
     * container.
     */
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        // Made visible again here because HideViews may have set it to GONE on an earlier resume.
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
     * Anchored adaptive size for the current orientation, based on the configuration's screen
     * width in dp. For example, a 360 dp wide screen asks for a 360 dp wide banner.
     */
    private AdSize getAdSize() {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getResources().getConfiguration().screenWidthDp);
    }

    /**
     * Looks the container up itself, because it can run before any banner load has assigned
     * rel_ad_layout.
     */
    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    /**
     * The load is asynchronous, so the field keeps its earlier value until a callback fires. A
     * failed load clears it, so the next back press finishes without an ad. Exceptions thrown
     * while building or starting the request are printed and leave no ad loaded.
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

            InterstitialAd.load(DNSConnectInfoActivity.this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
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

    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // The ad shows only when the app process is at least STARTED, meaning it is in the
            // foreground. Otherwise, or when no ad has loaded, the screen closes at once.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // The callback is set before show, so dismissing the ad finishes the screen through
            // BackScreen.
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared once the ad has shown, so a later back press does not reuse an ad
                    // that has already been shown.
                    ad_mob_interstitial = null;
                }
            });
        }

        ad_mob_interstitial.show(this);
        EUGeneralHelper.is_show_open_ad = false;
    }

    //On Create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the ad flow on every resume, so a new banner may replace the old one each time the
        // screen returns.
        AdMobConsent();
    }

    /**
     * Reuses the rate dialog layout with delete texts. On confirm it removes the entry at pos,
     * notifies the adapter of that one removal, updates the empty label and saves the list. It
     * then passes type 2 (remove) to the other two screens. pos comes from the adapter's delete
     * click and must still index array_dns_data.
     */
    private void ConfirmDeleteDialog(final int pos) {
        final Dialog delete_dialog = new Dialog(mContext, R.style.TransparentBackground);
        delete_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        delete_dialog.setContentView(R.layout.dialog_rate);

        Button btn_yes, btn_no;
        TextView txt_header, txt_message;

        btn_yes = delete_dialog.findViewById(R.id.dialog_conform_btn_yes);
        btn_no = delete_dialog.findViewById(R.id.dialog_conform_btn_no);
        txt_header = delete_dialog.findViewById(R.id.dialog_conform_txt_header);
        txt_message = delete_dialog.findViewById(R.id.dialog_conform_txt_message);

        txt_header.setText("Delete");

        txt_message.setText("Are you sure you want to delete this data?");

        btn_yes.setText("Delete");
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DNSDataModel dns = array_dns_data.remove(pos);
                custom_dns_adapter.notifyItemRemoved(pos);
                setNoDataVisibility();
                AppPref.setCustomDNS(mContext, array_dns_data);
                SpeedTestActivity.changeInList(dns, 2, 0.0f);
                DNSConnectActivity.changeInList(dns, 2);
                delete_dialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete_dialog.dismiss();
            }
        });

        delete_dialog.show();
    }

    private void SetView() {
        setContentView(R.layout.activity_dns_connect_info);
        dns_connect_info_activity = this;
        // Must be set before the adapter and dialogs below, which all take mContext.
        mContext = this;

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        setUpActionBar();

        txt_connection_status = findViewById(R.id.dns_info_txt_status);
        txt_connection_provider = findViewById(R.id.dns_info_txt_provider);
        txt_connection_type = findViewById(R.id.dns_info_txt_connection_type);
        txt_connection_name = findViewById(R.id.dns_info_txt_connection_name);

        lin_connection_name = findViewById(R.id.connect_info_lin_connection_name);

        rv_custom_dns_list = findViewById(R.id.dns_info_rv_dns_list);
        txt_no_data = findViewById(R.id.dns_info_lbl_no_data);
        img_add_dns = findViewById(R.id.dns_info_img_add_dns);

        // Both methods write to the static text views, so they must run after the findViewById
        // calls above.
        setInfo(this);
        setProviderInfo(this);

        // The saved custom entries replace the empty initial list before the adapter is built on
        // it.
        array_dns_data = AppPref.getCustomDNS(mContext);
        custom_dns_adapter = new CustomDnsAdapter(mContext, array_dns_data, new CustomDnsAdapter.CustomDnsItemClickListener() {
            @Override
            public void onDNSDelete(final int pos) {
                ConfirmDeleteDialog(pos);
            }

            @Override
            public void onDNSUpdate(final int pos) {
                // Opens the add dialog pre-filled with the entry at pos. The result replaces that
                // slot, the whole list is redrawn and saved, and the entry is sent with type 1
                // (update) and the measured ping to the other screens.
                AppConstants.AddDNSDialog(mContext, array_dns_data.get(pos), new AppConstants.AddDnsListener() {
                    @Override
                    public void onDNSAdd(DNSDataModel dns, float ping) {
                        array_dns_data.set(pos, dns);
                        custom_dns_adapter.notifyDataSetChanged();
                        AppPref.setCustomDNS(mContext, array_dns_data);
                        SpeedTestActivity.changeInList(dns, 1, ping);
                        DNSConnectActivity.changeInList(dns, 1);
                    }
                });
            }
        });
        rv_custom_dns_list.setAdapter(custom_dns_adapter);

        setNoDataVisibility();

        img_add_dns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                AppConstants.AddDNSDialog(mContext, null, new AppConstants.AddDnsListener() {
                    @Override
                    public void onDNSAdd(DNSDataModel dns, float ping) {
                        // contains uses DNSDataModel's equals. A matching entry is refused with a
                        // toast, and nothing is saved or sent on.
                        if (array_dns_data.contains(dns)) {
                            EUGeneralClass.ShowErrorToast(mContext, "DNS name is already exist!!");
                            return;
                        }
                        // New entries go to the end of the list; type 0 tells the other screens to
                        // append.
                        array_dns_data.add(dns);
                        custom_dns_adapter.notifyDataSetChanged();
                        setNoDataVisibility();
                        AppPref.setCustomDNS(mContext, array_dns_data);
                        SpeedTestActivity.changeInList(dns, 0, ping);
                        DNSConnectActivity.changeInList(dns, 0);
                    }
                });
            }
        });

        lin_connection_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the connection row reads the network info into the static views again.
                setInfo(DNSConnectInfoActivity.this);
            }
        });
    }

    /**
     * Fills the type and name views. When offline, it shows not connected and unknown. Below API
     * 26 it reads NetworkInfo: a type named Wifi, in any case, shows WIFI and the SSID, but leaves
     * both views unchanged when the SSID is empty. Any other type shows Mobile and the extra info,
     * with empty or "www" extra info shown as unknown. On API 26 and up only the name is set, to a
     * tap prompt, and the type view keeps its earlier text.
     */
    public static void setInfo(Context mContext) {
        if (AppConstants.isNetworkConnected(mContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NetworkInfo info = AppConstants.getNetworkInfo(mContext);
                if (info != null) {
                    if (info.getTypeName().equalsIgnoreCase("Wifi")) {
                        if (!TextUtils.isEmpty(AppConstants.getSSID(mContext))) {
                            txt_connection_type.setText("WIFI");
                            txt_connection_name.setText(AppConstants.getSSID(mContext));
                        }
                    } else {
                        txt_connection_type.setText("Mobile");
                        if (TextUtils.isEmpty(info.getExtraInfo())) {
                            txt_connection_name.setText(mContext.getString(R.string.unknown));
                        } else {
                            if (!info.getExtraInfo().equalsIgnoreCase("www")) {
                                txt_connection_name.setText(info.getExtraInfo());
                            } else {
                                txt_connection_name.setText(mContext.getString(R.string.unknown));
                            }
                        }
                    }
                }
            } else {
                txt_connection_name.setText("Tap to give permission");
            }
        } else {
            txt_connection_type.setText(mContext.getString(R.string.lbl_not_connected));
            txt_connection_name.setText(mContext.getString(R.string.unknown));
        }
    }

    /**
     * While AppConstants.isServiceRunning reports true, shows connected and the name of the saved
     * selected DNS, and leaves the provider text unchanged if no DNS is saved. Otherwise both
     * views show not connected.
     */
    public static void setProviderInfo(Context mContext) {
        if (AppConstants.isServiceRunning(mContext)) {
            txt_connection_status.setText(mContext.getString(R.string.lbl_connected));
            DNSDataModel model = AppPref.getSelectedDns(mContext);
            if (model != null) {
                txt_connection_provider.setText(model.getDnsName());
            }
        } else {
            txt_connection_status.setText(mContext.getString(R.string.lbl_not_connected));
            txt_connection_provider.setText(mContext.getString(R.string.lbl_not_connected));
        }
    }

    /**
     * Shows the empty label for a null or empty list and hides it otherwise; it is called after
     * each change to the list's size.
     */
    private void setNoDataVisibility() {
        if (array_dns_data == null) {
            txt_no_data.setVisibility(View.VISIBLE);
        } else if (array_dns_data.size() == 0) {
            txt_no_data.setVisibility(View.VISIBLE);
        } else {
            txt_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a change made on another screen. type 0 appends, 1 replaces the equal entry, and 2
     * removes it. For types 1 and 2, an entry not in the list (or an empty list) is ignored.
     */
    public void changeInList(DNSDataModel dns, int type, float ping) {
        // An append always goes ahead, but an update or remove does nothing on an empty list. A
        // remove drops the entry that compares equal. An update puts the passed object into the
        // slot found by indexOf, so the stored object is replaced even though the two compare
        // equal. The adapter is refreshed even when no entry matched.
        if (array_dns_data.size() > 0 || type == 0) {
            if (array_dns_data.contains(dns)) {
                if (type == 2) {
                    array_dns_data.remove(dns);
                } else if (type == 1) {
                    array_dns_data.set(array_dns_data.indexOf(dns), dns);
                }
            }
            if (type == 0) {
                array_dns_data.add(dns);
            }
            custom_dns_adapter.notifyDataSetChanged();
            setNoDataVisibility();
        }
    }

    /**
     * Finishes the screen and applies the exit transition; the back flow reaches it directly or
     * after the interstitial is dismissed.
     */
    private void BackScreen() {
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }

    @Override
    public void onBackPressed() {
        // The interstitial is tried only for Play Store users without REMOVE_ADS; in every other
        // case the screen closes at once.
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

    //Actionbar
    private void setUpActionBar() {
        // The toolbar has its own two title views, so the default title is hidden; the up arrow is
        // enabled and handled in onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        TextView txt_actionbar_title_1, txt_actionbar_title_2;

        txt_actionbar_title_1 = findViewById(R.id.toolbar_title_1);
        txt_actionbar_title_2 = findViewById(R.id.toolbar_title_2);
        txt_actionbar_title_1.setText(getResources().getString(R.string.lbl_dns));
        txt_actionbar_title_2.setText(getResources().getString(R.string.lbl_dns_info));

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow takes the same ad-then-finish path as the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
