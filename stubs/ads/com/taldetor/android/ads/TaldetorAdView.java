package com.taldetor.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain solid banner
 * across its parent, 50 pixels tall.
 */
public class TaldetorAdView extends View {

    private static final int BANNER_HEIGHT = 50;

    public TaldetorAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BANNER_HEIGHT));
    }
}
