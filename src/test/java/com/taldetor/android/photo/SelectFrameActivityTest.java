/*
 * Exercises the frame grid from its launcher intent. It covers the cell count, sizes and badges, a
 * tap on a bundled frame through to FrameActivity, FrameActivity showing a downloaded bitmap, and
 * the back button.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.taldetor.android.R;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.frame.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectFrameActivityTest {

    private SelectFrameActivity launch() {
        // The launch intent comes from the manifest of the app's package, so this also checks that
        // SelectFrameActivity is the entry point.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bramerel.loveframes");
        assertEquals(SelectFrameActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SelectFrameActivity.class, launcher).setup().get();
    }

    @Test
    public void openingShowsOneCellPerIconWithBadgesPastTheBundledFramesAndAnAd() {
        SelectFrameActivity activity = launch();
        GridView grid = activity.findViewById(R.id.frameGrid);
        ListAdapter adapter = grid.getAdapter();
        // 174 cells in all; those from Frame.frames.length on are downloadable.
        assertEquals(174, adapter.getCount());
        // One third of the screen width in pixels, rounded down by integer division; for example
        // 1080 gives 360.
        int cellWidth = activity.getResources().getDisplayMetrics().widthPixels / 3;
        for(int position = 0; position < adapter.getCount(); position++) {
            ViewGroup cell = (ViewGroup)adapter.getView(position, null, grid);
            assertEquals(cellWidth, cell.getLayoutParams().width);
            // Cell height is a fixed 100, whatever the width.
            assertEquals(100, cell.getLayoutParams().height);
            // the thumbnail, and the download badge past the bundled frames
            assertEquals(position < Frame.frames.length ? 1 : 2, cell.getChildCount());
        }
        ViewGroup adPanel = activity.findViewById(R.id.ad_panel);
        // The grid hosts the ad view as the first child of its ad panel.
        assertTrue(adPanel.getChildAt(0) instanceof TaldetorAdView);
    }

    @Test
    public void tappingABundledCellOpensThatFrameAndFinishesTheGrid() {
        // Position 0 and position 9 must both be below Frame.frames.length, so that they are
        // bundled frames.
        for(int position : new int[] {0, 9}) {
            SelectFrameActivity activity = launch();
            GridView grid = activity.findViewById(R.id.frameGrid);
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(FrameActivity.class.getName(), started.getComponent().getClassName());
            // The default -2 stops a missing extra from passing as frame 0 or as the downloaded
            // frame -1.
            assertEquals(position, started.getIntExtra("frame", -2));
            assertTrue(activity.isFinishing());

            FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, started).setup().get();
            ImageView panel = frame.findViewById(R.id.framePanelId);
            // The shadow's creating resource id shows the panel was given the bundled drawable for
            // this position.
            assertEquals(Frame.frames[position], shadowOf(panel.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aDownloadedFrameOpensFromTheDownloadedBitmap() {
        // The bitmap is set directly, with no download, to test FrameActivity's -1 branch on its
        // own.
        Frame.downloadedBitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class)
                .putExtra("frame", -1);
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, intent).setup().get();
        ImageView panel = frame.findViewById(R.id.framePanelId);
        // assertSame requires the panel to show this very bitmap object, not a decoded or copied
        // one.
        assertSame(Frame.downloadedBitmap, ((BitmapDrawable)panel.getDrawable()).getBitmap());
    }

    @Test
    public void theBackButtonFinishesTheGrid() {
        SelectFrameActivity activity = launch();
        assertFalse(activity.isFinishing());
        // The back view finishes the grid without starting another activity.
        activity.findViewById(R.id.backId).performClick();
        assertTrue(activity.isFinishing());
    }
}
