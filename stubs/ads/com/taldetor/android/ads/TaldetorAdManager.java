package com.taldetor.android.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service's manager, which is not rebuilt here: it does nothing.
 */
public class TaldetorAdManager {

    public static void onCreate(Activity activity) {
    }
}
