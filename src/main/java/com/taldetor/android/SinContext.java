package com.taldetor.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide singleton, made once from the context given to the first getContext(Context) call.
 */
public class SinContext {

    private static SinContext instance = null;

    private final Context context;
    private final JSONObject jsonConfig;

    private SinContext(Context context) {
        this.context = context;
        this.jsonConfig = readJsonConfig(context);
    }

    /**
     * Makes the one instance on the first call; later calls, and getContext(null), return it.
     */
    public static synchronized SinContext getContext(Context context) {
        if(instance == null) {
            instance = new SinContext(context);
        }
        return instance;
    }

    public static SinContext getContext() {
        return getContext(null);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The bundled asset config.json, or null when it is missing or not valid JSON.
     */
    public JSONObject getJsonConfig() {
        return jsonConfig;
    }

    private static JSONObject readJsonConfig(Context context) {
        try {
            InputStream is = context.getAssets().open("config.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            is.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            L.d("No config - ", e.getMessage());
        } catch (JSONException e) {
            L.d("Bad config - ", e.getMessage());
        }
        return null;
    }
}
