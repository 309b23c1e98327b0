// Stand-in for the Google Mobile Ads SDK (not served here): the value of a paid event.
package com.google.android.gms.ads;

public class AdValue {
}
