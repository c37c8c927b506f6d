// Stand-in for Google Mobile Ads (not served here): a load error, which this stand-in never reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
