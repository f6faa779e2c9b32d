package com.taldetor.android.photo;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.taldetor.android.R;
import com.taldetor.android.ads.TaldetorAdView;

import org.json.JSONObject;

/**
 * Applies the ad configuration to an activity's ad view.
 */
public class AdUtil {

    public static final String PROVIDER_TALDETOR = "taldetor";

    /**
     * Shows the ad view when the config's "ad_provider" (or, without one, the app's
     * props_ad_provider) is taldetor, and hides it otherwise; the change is posted to handler.
     */
    public static void onSinConfigurationChange(Activity activity, JSONObject config,
            final TaldetorAdView adView, Handler handler) {
        String provider = config.optString("ad_provider", activity.getString(R.string.props_ad_provider));
        final int visibility = PROVIDER_TALDETOR.equals(provider) ? View.VISIBLE : View.GONE;
        handler.post(new Runnable() {
            public void run() {
                adView.setVisibility(visibility);
            }
        });
    }
}
