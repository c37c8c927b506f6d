package mobi.brivazo.dnschanger.rs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.appizona.yehiahd.fastsave.FastSave;

public class EUGeneralClass {

    public static void ShowErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void ShowInfoToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isOnline(Context context) {
        return AppConstants.isNetworkConnected(context);
    }

    /**
     * Asks whether ads may be personalised and stores the answer. The screen is then recreated,
     * so that its ad check runs again and follows the answer.
     */
    public static void DoConsentProcess(Context context, final Activity activity) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_personalised, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetConsent(activity, false);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalised, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetConsent(activity, true);
                    }
                })
                .show();
    }

    private static void SetConsent(Activity activity, boolean isNonPersonalized) {
        FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
        FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", isNonPersonalized);
        activity.recreate();
    }
}
