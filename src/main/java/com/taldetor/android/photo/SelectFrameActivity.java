/*
 * Shows a grid of frame thumbnails and either opens a built-in frame in FrameActivity or fetches a
 * downloadable one first. A tap on a downloadable cell starts a worker thread that looks for the
 * PNG in an sd-card cache, or else downloads it over HTTP and caches it, then leaves the bitmap in
 * Frame.downloadedBitmap. The worker and the UI thread share the volatile flags isRunning and
 * isStarting and the downloadThread reference. Cancelling the progress dialog before reading
 * begins, or a newer tap, makes a worker end silently. Success opens FrameActivity, and failure
 * swaps the progress dialog for an error dialog.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SelectFrameActivity extends Activity {
    
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_PROGRESS = 1;
    public static final int DIALOG_NO_CONNECTION = 2;
    /**
     * Replaced each time onCreateDialog builds the progress dialog. The worker thread also calls
     * setCancelable on it once reading starts.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Zero-based index among the downloadable frames. The URL and cache name use index + 1.
     */
    private int downloadFrameIndex = 0;
    /**
     * Set true when a download starts. The cancel listener clears it, but only while isStarting is
     * false. The worker checks it before reading and before reporting a result.
     */
    private volatile boolean isRunning = false;
    /**
     * Set true by the worker once the connection is made and reading begins. While it is true, new
     * taps are ignored and cancelling the dialog no longer stops the download.
     */
    private volatile boolean isStarting = false;
    /**
     * The latest download. An earlier one, cancelled before reading, neither reads nor ends in
     * the frame or the error dialog, even though a later tap sets isRunning again.
     */
    private volatile Thread downloadThread = null;
    /**
     * Handed to AdUtil so ad updates can be posted to the UI thread.
     */
    final Handler handler = new Handler();
    
    private RelativeLayout adLayout = null;
    private TaldetorAdView taldetorAdView = null;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.select_frame_layout);
        
        

        GridView grid = findViewById(R.id.frameGrid);
        grid.setAdapter(new FrameAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // The adapter shows every entry of frame_icons, and positions from
                    // frames.length onward are downloadable. For example, with 6 built-in frames,
                    // position 7 downloads index 1, which is file frame_2.
                    if(position > (Frame.frames.length -1)){
                        startDownloadFrame(position-Frame.frames.length);
                    } else {
                        Intent intent = new Intent(SelectFrameActivity.this, FrameActivity.class);
                        // The extra carries the built-in frame index; a downloaded frame is opened
                        // with -1 instead.
                        intent.putExtra("frame", position);
                        startActivity(intent);
                        finish();
                    }
            }

        });
        
        Button backButton = findViewById(R.id.backId);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                 finish();
            }});
        
        adLayout = findViewById(R.id.ad_panel);
        
        taldetorAdView = new TaldetorAdView(this);
        adLayout.addView(taldetorAdView);        
        
        // The ad manager is notified before the initial configuration is applied below.
        TaldetorAdManager.onCreate(this);    
        
        //set initial ads configuration
        JSONObject jsonConf = SinContext.getContext().getJsonConfig();
        // The stored config may be null, in which case the ads are left unconfigured here.
        if(jsonConf != null) {
            AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);
        }
    }
    
    /**
     * Builds one cell per icon in Frame.frame_icons, adding a download badge to icons past the
     * built-in frames.
     */
    public class FrameAdapter extends BaseAdapter {   
        public final int getCount() {
            return Frame.frame_icons.length;
        }
    
        public final Object getItem(int position) {
            return Frame.frame_icons[position];
        }
    
        public final long getItemId(int position) {
            return position;
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout = new RelativeLayout(SelectFrameActivity.this);
            ImageView frame = new ImageView(SelectFrameActivity.this);
            frame.setImageDrawable(getResources().getDrawable(Frame.frame_icons[position]));
            frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each cell is a third of the screen width wide and 100 pixels high.
            layout.setLayoutParams(new GridView.LayoutParams(
                    SinContext.getContext(null).getScreenWidth()/3,
                    100));
            layout.addView(frame);
            
            if(position > (Frame.frames.length -1)){
                ImageView downloadImage = new ImageView(SelectFrameActivity.this);
                downloadImage.setLayoutParams(new GridView.LayoutParams(20,20));
                downloadImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
                layout.addView(downloadImage);
            }
            
            return layout;
        }
    
    }
    
    
    private void startDownloadFrame(int index){
        // Ignores taps while a worker is reading. A tap made before the connection finishes starts
        // a new worker, and downloadThread then points at the newer one.
        if(!isStarting){
            showDialog(DIALOG_PROGRESS);
            downloadFrameIndex = index;
            // This also sets the flag again for an older cancelled worker, so the worker checks
            // downloadThread as well.
            isRunning = true;
        
            // The URL comes from two string resources plus the 1-based frame number. Index 0 gives
            // .../frame_1.png.
            final String url = "http://frames.example/android/photo/"+getString(R.string.app_download_from)+"_v"+getString(R.string.downloadable_version)
                               +"/frame_"+(downloadFrameIndex+1)+".png";
            // The cache file uses the same number without an extension, for example frame_1.
            final String cacheFileName = "frame_"+(downloadFrameIndex+1);
        
            final String cacheFolder = getString(R.string.image_dir)+"/"+getString(R.string.download_dir);
    
            downloadThread = new Thread(){
                public void run(){
                    // Blocking network and file work runs here, off the UI thread.
                    boolean success = downloadFrame(url, true, cacheFolder, cacheFileName);
                    // A cancelled download (isRunning false), or one that a later tap replaced, ends
                    // silently, with no navigation and no error dialog.
                    if(isRunning && downloadThread == this){
                        if(success){
                            isStarting = false;
                            finishedDownloding();
                        }
                        if(!success){
                            isStarting = false;
                            // Dialog changes must happen on the UI thread, so the failure path
                            // posts them.
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showDialog(DIALOG_NO_CONNECTION);
                                }});
                        }
                    }
                }};
            downloadThread.start();
        }
    }
    
    /**
     * Returns true only if a bitmap ends up in Frame.downloadedBitmap. A cache hit skips the
     * network entirely. If isRunning is false after connecting, or a later tap replaced this
     * download, nothing is read and the result is false.
     */
    private boolean downloadFrame(String address, boolean useCache, String cacheRootPathRelativeToSdcard, String cacheFileName) {
        // Start time, used only for the download-time log line.
        long t = System.currentTimeMillis();
        boolean success = true;
        Bitmap b = null;
        
        // try to get it from cache
        File file;
        if(useCache) {
            file = FileUtils.getFileFromSdCard(cacheRootPathRelativeToSdcard, cacheFileName);
            // decodeFile yields null when the cached file is missing or undecodable, and in that
            // case the code falls through to the download.
            b = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(b!= null)
                L.d("Cache Hit - ", file.getAbsolutePath());                
        }
        
        if(b == null) {                     
            // bitmap not found in cache. Have to download it.                  
            L.d("No Cach - download from - ", address);
            HttpURLConnection urlconn = null;
            try {
                URL url = new URL(address);
                urlconn = (HttpURLConnection) url.openConnection();
                urlconn.setDoInput(true);
                // Both cache switches are turned off so the response is fetched from the server,
                // not from the HTTP cache.
                urlconn.setDefaultUseCaches(false);
                urlconn.setUseCaches(false);
                urlconn.connect();
                // A cancel or a newer tap during connect stops here. Nothing is read, b stays
                // null, and the method returns false.
                if(isRunning && downloadThread == Thread.currentThread()){
                    try {
                        // From this point, cancelling only dismisses the dialog and the download
                        // runs to completion.
                        isStarting = true;
                        mProgressDialog.setCancelable(true);
                        InputStream is = urlconn.getInputStream();
                        
                        if(useCache) {
                            // The stream is written to the sd-card file and the bitmap is decoded
                            // from that file. If the write returns null, the code decodes from the
                            // stream instead.
                            file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard, cacheFileName, is);
                            
                            if(file != null) {
                                b = BitmapFactory.decodeFile(file.getAbsolutePath());
                            } else {
                                // cache write failed
                                b = BitmapFactory.decodeStream(is);
                            }
                            L.d("Frame - put in cache ");
                        } else {
                            b = BitmapFactory.decodeStream(is);

                        }
                        
                        is.close();
                        Log.d(L.LOGTAG, "~Utils.downloadImage()-" + address + " downloadTime:" + (System.currentTimeMillis() - t));
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false; 
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } finally {
                // also closes the stream that an exception left open
                if(urlconn != null)
                    urlconn.disconnect();
            }
        }
        // The previous downloaded bitmap is recycled to free its pixel memory before it is
        // replaced.
        if(b != null){
            if (Frame.downloadedBitmap != null) {
                Frame.downloadedBitmap.recycle();
                Frame.downloadedBitmap = null;
            }
            Frame.downloadedBitmap = b;          
        } else {
            // Any path that leaves no bitmap reports failure, even if no exception was thrown.
            success = false;
        }
        return success;
    }
    
    /**
     * Posts to the UI thread. It closes the progress dialog and opens FrameActivity with -1
     * instead of a built-in index. The bitmap is left in Frame.downloadedBitmap.
     */
    private void finishedDownloding(){
        runOnUiThread(new Runnable(){
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                Intent intent = new Intent(SelectFrameActivity.this, FrameActivity.class);
                intent.putExtra("frame", -1);
                startActivity(intent);
                finish();
            }});
    }
    
    /**
     * Android calls this once per id until removeDialog discards the dialog. So each
     * showDialog(DIALOG_PROGRESS) after a removal builds a new progress dialog and reassigns
     * mProgressDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_PROGRESS:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.msg_downloading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    // Once reading has begun, cancelling leaves isRunning true and the worker
                    // still finishes.
                    if(!isStarting){
                       isRunning = false;
                    }
                    
                }});
            
            return mProgressDialog;
        case DIALOG_NO_CONNECTION:
            // The error dialog cannot be cancelled; only its close button removes it.
            return new AlertDialog.Builder(this).setTitle(
                    getResources().getString(R.string.msg_error_downloading))
                    .setCancelable(false).setNegativeButton(
                            getResources().getString(R.string.btn_close),
                            new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,
                                        int whichButton) {removeDialog(DIALOG_NO_CONNECTION);}}).create();
        }
        // Other ids fall back to the default behaviour.
        return super.onCreateDialog(id);
    }
}
