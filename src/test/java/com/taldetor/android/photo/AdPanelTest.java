/*
 * Checks that the ad banner's visibility follows the ad provider, first through the bundled config
 * as the frame grid opens, then by calling AdUtil directly with configs built in the test.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPanelTest {

    @Test
    public void theGridShowsTheAdThroughTheBundledConfig() throws Exception {
        SelectFrameActivity activity = Robolectric.buildActivity(SelectFrameActivity.class).setup().get();
        // AdUtil posts the visibility change to a handler, so the main looper has to run its queue
        // before the view is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Pins the bundled config's provider, so the VISIBLE result below is traced to that
        // config.
        assertEquals("taldetor", SinContext.getContext().getJsonConfig().getString("ad_provider"));
        View adView = ((ViewGroup)activity.findViewById(R.id.ad_panel)).getChildAt(0);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void anotherProviderHidesTheAdAndNoProviderFallsBackToTheAppsOwn() throws Exception {
        SelectFrameActivity activity = Robolectric.buildActivity(SelectFrameActivity.class).setup().get();
        TaldetorAdView adView = new TaldetorAdView(activity);
        Handler handler = new Handler(Looper.getMainLooper());

        AdUtil.onSinConfigurationChange(activity, new JSONObject("{\"ad_provider\": \"other\"}"), adView, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());

        // An empty object has no ad_provider, so the app's props_ad_provider string decides, and
        // this build expects it to give VISIBLE.
        AdUtil.onSinConfigurationChange(activity, new JSONObject(), adView, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
