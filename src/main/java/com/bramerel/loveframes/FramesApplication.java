package com.bramerel.loveframes;

import android.app.Application;

import com.taldetor.android.SinContext;

/**
 * The app's start: hands the application context to SinContext, which the activities then ask for.
 */
public class FramesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SinContext.getContext(getApplicationContext());
    }
}
