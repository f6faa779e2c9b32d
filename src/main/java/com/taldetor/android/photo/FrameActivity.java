/*
 * Shows one frame in the frame layout's image view, taking either a bundled drawable resource or a
 * bitmap held in a static field, picked by the intent's integer extra.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.taldetor.android.R;
import com.taldetor.android.photo.frame.Frame;

/**
 * Shows the chosen frame: the "frame" extra indexes Frame.frames, and -1 shows
 * Frame.downloadedBitmap.
 */
public class FrameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);

        ImageView framePanel = findViewById(R.id.framePanelId);
        // A missing extra falls back to 0, the first bundled frame; any value other than -1 must
        // be a valid index into Frame.frames, or the array lookup throws.
        int frame = getIntent().getIntExtra("frame", 0);
        if(frame == -1) {
            framePanel.setImageBitmap(Frame.downloadedBitmap);
        } else {
            framePanel.setImageResource(Frame.frames[frame]);
        }
    }
}
