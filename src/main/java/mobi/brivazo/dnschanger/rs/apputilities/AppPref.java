/*
 * Stores the custom DNS list and the selected DNS as Gson JSON strings in the private DNS_DATA
 * shared preferences, and reads them back with non-null fallbacks.
 */
package mobi.brivazo.dnschanger.rs.apputilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import mobi.brivazo.dnschanger.rs.model.DNSDataModel;

public class AppPref {
    private static final String PREF_NAME = "DNS_DATA";
    public static final String CUSTOM_DNS = "CUSTOM_DNS";
    public static final String SELECTED_DNS = "SELECTED_DNS";

    public static ArrayList<DNSDataModel> getCustomDNS(Context context) {
        // When the key is unset or Gson yields null, a new empty list is returned, so callers
        // never get null.
        ArrayList<DNSDataModel> list = new Gson().fromJson(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(CUSTOM_DNS, ""), new TypeToken<ArrayList<DNSDataModel>>() {
        }.getType());
        if (list != null) {
            return list;
        }
        return new ArrayList<>();
    }

    public static DNSDataModel getSelectedDns(Context context) {
        // When Gson yields null, a fresh DNSDataModel is returned, so callers always get an
        // object.
        DNSDataModel data = new Gson().fromJson(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(SELECTED_DNS, ""), DNSDataModel.class);
        if (data != null) {
            return data;
        }
        return new DNSDataModel();
    }

    public static void setCustomDNS(Context context, ArrayList<DNSDataModel> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(CUSTOM_DNS, new Gson().toJson(list));
        // commit writes synchronously before it returns, while setSelectedDns uses apply, which
        // writes in the background.
        editor.commit();
    }

    public static void setSelectedDns(DNSDataModel dnsDataModel, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SELECTED_DNS, new Gson().toJson(dnsDataModel));
        editor.apply();
    }

}
