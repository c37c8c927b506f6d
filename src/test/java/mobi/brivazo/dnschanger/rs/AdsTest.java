package mobi.brivazo.dnschanger.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.InitializationProvider;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The three screens share their ad code; it is tried on the info screen, the banner on all three.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(InitializationProvider.class, "mobi.brivazo.dnschanger.rs.androidx-startup");
        EUGeneralHelper.is_show_open_ad = true;
    }

    /** The app starts again, now installed from the Play Store. */
    private void installFromPlayStore() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.onCreate();
    }

    private static ActivityController<DNSConnectInfoActivity> open() {
        return Robolectric.buildActivity(DNSConnectInfoActivity.class).setup();
    }

    private static ViewGroup adArea(DNSConnectInfoActivity activity) {
        return activity.findViewById(R.id.ad_layout);
    }

    @Test
    public void notFromPlayStoreHidesAdsAndBackCloses() {
        DNSConnectInfoActivity activity = open().get();
        assertEquals(View.GONE, adArea(activity).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(EUGeneralHelper.is_show_open_ad);
    }

    @Test
    public void playStoreInstallShowsBannerAndInterstitialOnBack() {
        installFromPlayStore();
        DNSConnectInfoActivity activity = open().get();
        assertEquals(View.VISIBLE, adArea(activity).getVisibility());
        assertTrue(adArea(activity).getChildAt(0) instanceof AdView);
        assertNull(activity.banner_adRequest.getNetworkExtrasBundle(AdMobAdapter.class));
        boolean[] closingWhenShown = {true};
        activity.ad_mob_interstitial = new InterstitialAd() {
            @Override
            public void show(Activity shownOver) {
                closingWhenShown[0] = shownOver.isFinishing();
                super.show(shownOver);
            }
        };
        activity.onBackPressed();
        assertFalse(closingWhenShown[0]);
        assertFalse(EUGeneralHelper.is_show_open_ad);
        assertTrue(activity.isFinishing());

        FastSave.getInstance().saveBoolean("REMOVE_ADS", true);
        assertEquals(View.GONE, adArea(open().get()).getVisibility());
        FastSave.getInstance().saveBoolean("REMOVE_ADS", false);
        TestSupport.goOffline(app);
        assertEquals(View.GONE, adArea(open().get()).getVisibility());
    }

    @Test
    public void resumingAgainKeepsOneBanner() {
        installFromPlayStore();
        Activity activity = null;
        for (Class<? extends Activity> screen : Arrays.asList(DNSConnectActivity.class, DNSConnectInfoActivity.class, SpeedTestActivity.class)) {
            activity = Robolectric.buildActivity(screen).setup().pause().resume().get();
            assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        }
        SpeedTestActivity speedTest = (SpeedTestActivity) activity;
        speedTest.onBackPressed();
        TestSupport.idleUntil(() -> speedTest.speed_test_task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaUserIsAskedForConsentAndAdsFollowTheAnswer() {
        installFromPlayStore();
        ActivityController<DNSConnectInfoActivity> controller = open();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals(0, adArea(controller.get()).getChildCount());
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));
        DNSConnectInfoActivity activity = controller.get();
        assertTrue(adArea(activity).getChildAt(0) instanceof AdView);
        assertEquals("1", activity.banner_adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
