/*
 * Drives the grid's download path end to end. Each test serves or withholds a PNG in a temporary
 * folder and taps a cell. It then follows the progress dialog, the error dialog, the cache file
 * under external storage and the FrameActivity started with frame -1. Requests reach the local
 * server through JVM proxy settings made in startServer. A custom ProxySelector freezes a download
 * mid-connection when a test must cancel it. The download runs on its own thread, so its results
 * arrive later and the tests poll the main looper for them.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import com.taldetor.android.R;
import com.taldetor.android.photo.frame.Frame;

import framesserver.FramesServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Taps downloadable cells of the grid, with the frames server stand-in behind the address that
 * the app builds.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFrameTest {

    /** Grid position 12 is download index 2, remote file frame_3.png, cache file frame_3. */
    private static final int POSITION = 12;

    /**
     * The server's root folder: each test gets a new empty one, and the folder is removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private FramesServer server;
    private ProxySelector defaultSelector;
    private SelectFrameActivity activity;

    @Before
    public void startServer() throws IOException {
        // The server binds a free loopback port, so the proxy port below must be read from it
        // after it starts.
        server = new FramesServer(served.getRoot());
        // With these properties the app's HTTP requests go to the local server as a proxy, and the
        // path of the full URL picks the file under served.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Saved so stopServer can undo the selector that tapAndHoldTheConnection installs.
        defaultSelector = ProxySelector.getDefault();
        // downloadedBitmap is static and outlives a test, so it is cleared before the activity is
        // built; otherwise the null and size checks could see an earlier test's bitmap.
        Frame.downloadedBitmap = null;
        activity = Robolectric.buildActivity(SelectFrameActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // The selector and properties are restored so that later tests in the same JVM connect as
        // usual.
        ProxySelector.setDefault(defaultSelector);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Mirrors the path the app requests: android/photo/, then the app_download_from string, _v,
     * the downloadable_version string, and /frame_3.png.
     */
    private File servedFrame3() {
        return new File(served.getRoot(), "android/photo/" + activity.getString(R.string.app_download_from)
                + "_v" + activity.getString(R.string.downloadable_version) + "/frame_3.png");
    }

    /**
     * image_dir/download_dir under external storage, the folder that FileUtils-style paths resolve
     * against; the cache file for POSITION is frame_3 in it.
     */
    private File cacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.image_dir) + "/" + activity.getString(R.string.download_dir));
    }

    private static void writePng(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        // A blank ARGB image; only its width and height matter, since they are compared with the
        // decoded bitmap later.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    private void tap(int position) {
        GridView grid = activity.findViewById(R.id.frameGrid);
        // Builds the cell's view and clicks it with id equal to position, so the grid's item click
        // listener runs as it would for a real tap.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Idles the main looper until the download thread has opened an activity, within 10 s. */
    private Intent awaitStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while(System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // seen once and later null checks mean nothing new was started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if(started != null) {
                return started;
            }
            // The sleep gives the download thread time between idles to post its result.
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    private void assertOpensDownloadedFrame(int width, int height) throws Exception {
        Intent started = awaitStartedActivity();
        assertEquals(FrameActivity.class.getName(), started.getComponent().getClassName());
        // -1 makes FrameActivity show Frame.downloadedBitmap rather than a bundled resource.
        assertEquals(-1, started.getIntExtra("frame", 0));
        assertTrue(activity.isFinishing());
        assertEquals(width, Frame.downloadedBitmap.getWidth());
        assertEquals(height, Frame.downloadedBitmap.getHeight());
    }

    @Test
    public void tappingADownloadableCellDownloadsCachesAndOpensTheFrame() throws Exception {
        writePng(servedFrame3(), 30, 40);
        tap(POSITION);

        // The progress dialog is already showing when tap returns, before the download thread has
        // done anything observable.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.msg_downloading), shadowOf((ProgressDialog)progress).getMessage());

        assertOpensDownloadedFrame(30, 40);
        // Exactly one request, and a cache file the same length as the served one, show the bytes
        // were fetched once and stored as received.
        assertEquals(1, server.requestCount());
        File cached = new File(cacheFolder(), "frame_3");
        assertTrue(cached.isFile());
        assertEquals(servedFrame3().length(), cached.length());
    }

    @Test
    public void aCachedFrameOpensWithoutARequest() throws Exception {
        // Only the cache holds frame_3 and the served folder is empty, so the frame can come only
        // from the cache.
        writePng(new File(cacheFolder(), "frame_3"), 24, 36);
        tap(POSITION);
        assertOpensDownloadedFrame(24, 36);
        // Zero requests shows that the cache is checked before any connection is made.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void aFrameThatCantBeCachedStillOpensFromTheStream() throws Exception {
        writePng(servedFrame3(), 30, 40);
        // a file where the cache folder would go, so the cache can't be written
        File imageDir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.image_dir));
        // Makes the storage root if it is missing; createNewFile returning true confirms that the
        // image_dir path was free, so it becomes a plain file.
        imageDir.getParentFile().mkdirs();
        assertTrue(imageDir.createNewFile());
        tap(POSITION);
        assertOpensDownloadedFrame(30, 40);
    }

    @Test
    public void aMissingFrameShowsTheErrorDialogUntilClosed() throws Exception {
        // Nothing is served for frame_3, so the server answers 404.
        tap(POSITION);
        Dialog progress = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10000;
        // Polls until a new dialog takes the progress dialog's place, giving up after 10 s.
        while(ShadowDialog.getLatestDialog() == progress && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog error = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.msg_error_downloading), shadowOf(error).getTitle().toString());
        // Not cancelable, so only the close button can dismiss the error.
        assertFalse(shadowOf(error).isCancelable());
        // One request means the failed download is not retried.
        assertEquals(1, server.requestCount());

        Button close = error.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.btn_close), close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShowing());
        // Closing the error neither opens a frame nor finishes the grid, so the user stays on it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * Holds the first download's connection until cancelled counts down, then routes it, and any
     * later one at once, to the server; returns that download's thread once it is connecting.
     */
    private Thread tapAndHoldTheConnection(final CountDownLatch cancelled) throws InterruptedException {
        // Counts down on the first proxy lookup; after that, lookups pass straight through.
        final CountDownLatch connecting = new CountDownLatch(1);
        final Thread[] downloadThread = new Thread[1];
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if(connecting.getCount() > 0) {
                    // The JDK asks the selector on the thread that opens the connection, so this
                    // records the download thread for the caller to join.
                    downloadThread[0] = Thread.currentThread();
                    connecting.countDown();
                    try {
                        // Blocks that connection until the test has cancelled, or for at most 10
                        // s.
                        cancelled.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared, so the download thread
                        // can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
                // Every lookup, held or not, is sent to the local server as an HTTP proxy.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("localhost", server.port())));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        tap(POSITION);
        // On return, the download is parked inside select, before any byte has been read.
        assertTrue(connecting.await(10, TimeUnit.SECONDS));
        return downloadThread[0];
    }

    @Test
    public void cancellingBeforeReadingEndsTheDownloadSilently() throws Exception {
        writePng(servedFrame3(), 30, 40);
        CountDownLatch cancelled = new CountDownLatch(1);
        Thread downloadThread = tapAndHoldTheConnection(cancelled);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled while the connection is held, so the download thread has not read anything
        // yet.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held connection; the thread must now end on its own without showing
        // anything.
        cancelled.countDown();
        downloadThread.join(10000);
        assertFalse(downloadThread.isAlive());
        // Runs whatever the finished thread posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The progress dialog is still the latest one, so no error dialog was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(Frame.downloadedBitmap);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDownloadCancelledBeforeReadingStaysCancelledWhenAnotherCellIsTapped() throws Exception {
        writePng(servedFrame3(), 30, 40);
        // POSITION + 1 is grid position 13, download index 3, so it is served as frame_4.png; its
        // 50x60 size tells it apart from frame_3.
        File servedFrame4 = new File(servedFrame3().getParentFile(), "frame_4.png");
        writePng(servedFrame4, 50, 60);
        CountDownLatch cancelled = new CountDownLatch(1);
        Thread first = tapAndHoldTheConnection(cancelled);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The first download is still held in select; this tap's lookup passes straight through
        // because the latch is already at zero.
        tap(POSITION + 1);
        assertOpensDownloadedFrame(50, 60);
        // Released only after the second frame is open, so a late result from the first would
        // clash with it.
        cancelled.countDown();
        first.join(10000);
        assertFalse(first.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // the cancelled download neither opens its frame nor recycles the one that is open
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Frame.downloadedBitmap.isRecycled());
        assertEquals(50, Frame.downloadedBitmap.getWidth());
        // The one request is the second download's, so the cancelled one sent none after it was
        // released.
        assertEquals(1, server.requestCount());
    }
}
