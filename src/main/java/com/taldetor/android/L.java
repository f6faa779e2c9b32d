package com.taldetor.android;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class L {

    public static final String LOGTAG = "Frames";

    /**
     * Logs the parts joined together at debug level.
     */
    public static void d(String... parts) {
        Log.d(LOGTAG, TextUtils.join("", parts));
    }
}
