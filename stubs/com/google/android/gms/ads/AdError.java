// Stand-in for Google Mobile Ads (not served here): an ad error, which this stand-in never reports.
package com.google.android.gms.ads;

public class AdError {
}
