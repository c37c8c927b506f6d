package mobi.brivazo.dnschanger.rs;

public class EUGeneralHelper {
    // Google's published sample ad units.
    public static String ad_mob_banner_ad_id = "ca-app-pub-3940256099942544/6300978111";
    public static String ad_mob_interstitial_ad_id = "ca-app-pub-3940256099942544/1033173712";
    // Cleared once an interstitial has been shown.
    public static boolean is_show_open_ad = true;
}
