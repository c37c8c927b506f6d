package mobi.brivazo.dnschanger.rs;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

import java.util.Arrays;
import java.util.List;

/**
 * Records at start what the screens' ad code reads: whether the Play Store installed the app, and
 * whether the device's country is in the European Economic Area.
 */
public class DNSApplication extends Application {
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE",
            "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT",
            "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK");

    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(this);
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        FastSave.getInstance().saveBoolean("GOOGLE_PLAY_STORE_USER_ONLY", "com.android.vending".equals(installer));
        String country = getResources().getConfiguration().locale.getCountry();
        FastSave.getInstance().saveBoolean("EEA_USER", EEA_COUNTRIES.contains(country));
    }
}
