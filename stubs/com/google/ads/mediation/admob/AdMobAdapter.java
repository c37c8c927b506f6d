// Stand-in for Google Mobile Ads (not served here): the class that keys AdMob's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
