/*
 * Opens the newer clip browser on a temporary folder whose clips are faked through Robolectric
 * shadows, then checks listing, viewing, sharing, duplicating, deleting, importing and gamepad
 * control. Each test calls open(), which builds the activity with the folder path in EXTRA_STREAM
 * and EXTRA_TEXT. It then calls settle(), which pumps the main looper until the scan has filled
 * items and closed the progress dialog. Helpers tap a clip to open the viewer, fake a prepared
 * media player and find header buttons. MediaStoreStandIn records the media-store deletes the
 * browser issues.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.browser.ClipEntry;
import app.browser.ClipMenuView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** The clip browser as VhsCam opens it (output folder in EXTRA_TEXT and EXTRA_STREAM). */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Calendar months count from zero, so month 6 is July and the labels read Jul 4; the other
     * clips are dated relative to this base.
     */
    static final long JUL4 = new GregorianCalendar(1986, 6, 4, 12, 0).getTimeInMillis();
    File dir, video, photo;
    ActivityController<FileBrowser> controller;

    /**
     * Writes three bytes so the file is not empty, then sets its modified time, which decides the
     * listing order.
     */
    File clip(String name, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[] {1, 2, 3}); }
        f.setLastModified(modified);
        return f;
    }

    /** The host has no media store: a stand-in that keeps the rows the app deletes. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the provider recorded; folder() clears it so each test
         * sees only its own deletes.
         */
        static final List<String> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri u, String where, String[] args) { deleted.add(u + " " + where + " " + args[0]); return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void folder() throws Exception {
        MediaStoreStandIn.deleted.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        dir = tmp.newFolder("clips");
        // a playable MP4 as the host's retriever reports it: 320x240, 125 s, a frame at half time
        video = clip("VHS_1.MP4", JUL4);
        String p = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        // Frame times are in microseconds: 62,500,000 is 62.5 s, half of the 125 s duration, so
        // the browser finds a frame for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(p, 62_500_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        photo = clip("VHS_2.JPG", JUL4 + 60_000);
    }

    FileBrowser open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileBrowser.class)
                .putExtra(Intent.EXTRA_STREAM, dir.getPath()).putExtra(Intent.EXTRA_TEXT, dir.getPath());
        controller = Robolectric.buildActivity(FileBrowser.class, i).setup();
        return settle(controller.get());
    }

    /** Runs the main looper until the background scan has been shown and the spinner closed. */
    static FileBrowser settle(FileBrowser b) throws Exception {
        for (int n = 0; n < 500; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (b.items != null && !b.progressDialog.isShowing()) return b;
            Thread.sleep(10);
        }
        throw new AssertionError("the list never loaded");
    }

    static String label(FileBrowser b, int pos) {
        // Each cell is a LinearLayout whose second child is the label TextView; building the cell
        // through the adapter gives the label exactly as shown.
        return ((TextView) ((LinearLayout) b.grid.getAdapter().getView(pos, null, b.grid)).getChildAt(1)).getText().toString();
    }

    /** A gamepad press and release, dispatched to the activity or to the controller's window. */
    static void key(Predicate<KeyEvent> target, int code, boolean expectConsumed) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both events carry the gamepad source; only the release's return value is checked, so
            // the press may or may not be consumed.
            boolean used = target.test(new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
            if (action == KeyEvent.ACTION_UP) assertEquals(expectConsumed, used);
        }
    }

    ClipMenuView tap(FileBrowser b, File f) {
        // Starts at 1 because item 0 is null, the import tile. If the file is not listed,
        // items.get throws once pos passes the end.
        int pos = 1;
        while (!((ClipEntry) b.items.get(pos)).path.equals(f.getPath())) pos++;
        // Clicking without a view still opens the viewer, which the browser keeps in its viewer
        // field.
        b.grid.performItemClick(null, pos, 100 + pos);
        return b.viewer;
    }

    /** The header bar's buttons in order: share, duplicate (MP4 only), delete. */
    static ImageView headerButton(FileBrowser b, int index) {
        ViewGroup bar = b.contentView.findViewById(b.viewId);
        // Each button sits inside its own wrapper group, so the ImageView is the wrapper's first
        // child.
        return (ImageView) ((ViewGroup) bar.getChildAt(index)).getChildAt(0);
    }

    /** The host's player reports the clip prepared (VideoView hands this to its listener). */
    void playing(FileBrowser b) throws Exception {
        String uri = shadowOf(b.videoView).getVideoURIString();
        // Registers a 125,000 ms duration and a zero preparation delay for the exact URI the
        // VideoView got, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(b, Uri.parse(uri));
        player.prepare();
        // Hands the prepared player straight to the VideoView's listener; the assertion then
        // checks that this listener starts playback.
        shadowOf(b.videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
    }

    @Test public void listsClipsNewestFirstWithCachedThumbnailsAndLabels() throws Exception {
        // This clip is older than the video and has no shadow metadata, so it lists last and is
        // labelled BAD FILE. Its lower-case extension still counts, while the text file and the
        // directory named like a clip below are skipped.
        File bad = clip("VHS_0.mp4", JUL4 - 60_000);
        clip("notes.txt", JUL4 + 120_000);
        new File(dir, "folder.mp4").mkdir();
        FileBrowser b = open();
        assertEquals("3 videos", b.itemCountView.getText().toString());
        // Slot 0 is null and renders as the import tile, so clips start at index 1.
        assertNull(b.items.get(0));
        assertEquals(photo.getPath(), ((ClipEntry) b.items.get(1)).path);
        assertEquals(video.getPath(), ((ClipEntry) b.items.get(2)).path);
        assertEquals(bad.getPath(), ((ClipEntry) b.items.get(3)).path);
        assertEquals(4, b.grid.getAdapter().getCount());
        assertEquals("Import video", label(b, 0));
        assertEquals("[JPG]  Jul 4", label(b, 1));
        // 125,000 ms is 2 min 5 s, shown as 02:05.
        assertEquals("[MP4]  Jul 4  [02:05]", label(b, 2));
        assertEquals("[MP4]  Jul 4  [BAD FILE]", label(b, 3));
        // Thumbnails are cached by clip name with a JPG extension, so VHS_1.MP4 gives VHS_1.JPG;
        // the bad clip gets none.
        assertTrue(new File(b.getExternalCacheDir(), "VHS_1.JPG").isFile());
        assertFalse(new File(b.getExternalCacheDir(), "VHS_0.JPG").exists());
    }

    @Test public void emptyFolderShowsNoVideos() throws Exception {
        assertTrue(video.delete() && photo.delete());
        FileBrowser b = open();
        assertEquals("No videos", b.itemCountView.getText().toString());
        assertEquals(1, b.grid.getAdapter().getCount());
        assertEquals("Import video", label(b, 0));
    }

    @Test public void infoBarOkHidesTheTutorialForGood() throws Exception {
        FileBrowser b = open();
        ViewGroup content = (ViewGroup) b.contentView;
        // The tutorial bar is the content view's last child, and its second child is the OK
        // button.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Long-press a clip to delete it", ((TextView) bar.getChildAt(0)).getText().toString());
        assertTrue(bar.getChildAt(1).performClick());
        assertNull(bar.getParent());
        // The false value stored under filebrowser_tutorial keeps the bar hidden on later opens.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(b).getBoolean("filebrowser_tutorial", true));
    }

    @Test public void cellsResizeOnRotation() throws Exception {
        FileBrowser b = open();
        int landscapeWidth = b.itemLayoutParams.width;
        // Cells take a quarter of the content width.
        assertEquals(b.contentView.getWidth() / 4, landscapeWidth);
        Configuration c = new Configuration(b.getResources().getConfiguration());
        c.orientation = c.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        int w = b.contentView.getWidth(), h = b.contentView.getHeight();
        b.onConfigurationChanged(c);
        // After rotation the cell is sized from the side the new orientation puts across: the
        // shorter side in portrait, the longer one in landscape.
        int side = c.orientation == Configuration.ORIENTATION_PORTRAIT ? Math.min(w, h) : Math.max(w, h);
        assertEquals(side / 4, b.itemLayoutParams.width);
        // Thumbnails are one eighth narrower than the cell, e.g. a 120-pixel cell gives 120 - 15 =
        // 105.
        assertEquals(b.itemLayoutParams.width - b.itemLayoutParams.width / 8, b.thumbLayoutParams.width);
    }

    @Test public void withoutAFolderRotationLeavesTheEmptyBrowserUp() {
        FileBrowser b = Robolectric.buildActivity(FileBrowser.class).setup().get();
        Configuration c = new Configuration(b.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        b.onConfigurationChanged(c);
        // With no folder extra, no content view exists, and rotating must not build one; the older
        // browser below must simply not throw.
        assertNull(b.contentView);
        // the older browser the same way
        Robolectric.buildActivity(com.evlenex.vhscamcorder.FileBrowser.class).setup().get().onConfigurationChanged(c);
    }

    @Test public void tapVideoPlaysItWithControlsAndActionBar() throws Exception {
        FileBrowser b = open();
        ClipMenuView viewer = tap(b, video);
        assertSame(b.videoView, viewer.getChildAt(0));
        assertSame(viewer, ((ViewGroup) b.contentView).getChildAt(((ViewGroup) b.contentView).getChildCount() - 1));
        // Playback goes through the file provider's root path with the canonical file path
        // appended, not the plain path.
        assertEquals(Uri.parse("content://com.evlenex.vhscamcorder.fileprovider/root" + video.getCanonicalPath()).toString(),
                shadowOf(b.videoView).getVideoURIString());
        playing(b);
        assertTrue(b.adapter.isShowing());
        ViewGroup bar = b.contentView.findViewById(b.viewId);
        // Once the clip is playing the controls are showing, and an MP4 gets three header buttons.
        assertEquals(3, bar.getChildCount());
    }

    @Test public void tapPhotoShowsItAndATapShowsShareAndDelete() throws Exception {
        FileBrowser b = open();
        ClipMenuView viewer = tap(b, photo);
        assertSame(b.imageView, viewer.getChildAt(0));
        assertNotNull(b.imageView.getDrawable());
        assertTrue(viewer.performClick());
        // Tapping the photo viewer shows a header with two buttons, share and delete, because
        // duplicate is offered only for MP4.
        assertEquals(2, ((ViewGroup) b.contentView.findViewById(b.viewId)).getChildCount());
    }

    @Test public void shareSendsAContentUriThroughAChooser() throws Exception {
        FileBrowser b = open();
        tap(b, video);
        playing(b);
        headerButton(b, 0).performClick();
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void duplicateReturnsTheClipToTheCamera() throws Exception {
        FileBrowser b = open();
        tap(b, video);
        playing(b);
        headerButton(b, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // The result data is the clip's plain path, not a content URI, and the viewer is closed as
        // the activity finishes.
        assertEquals(video.getPath(), shadowOf(b).getResultIntent().getData().toString());
        assertTrue(b.isFinishing());
        assertNull(b.viewer);
    }

    @Test public void deleteFromTheViewerRemovesFileThumbnailAndReloads() throws Exception {
        FileBrowser b = open();
        File thumb = new File(b.getExternalCacheDir(), "VHS_1.JPG");
        // Builds the video's cell before its cached thumbnail is checked and then deleted.
        label(b, 2);
        assertTrue(thumb.isFile());
        tap(b, video);
        playing(b);
        headerButton(b, 2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete clip?", shadowOf(dialog).getTitle().toString());
        // The negative button confirms the delete; the browser then reloads, so settle waits for
        // the new scan.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(b);
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        // The media-store row is removed by path through the _data column.
        assertEquals("content://media/external/video/media _data = ? " + video.getPath(), MediaStoreStandIn.deleted.get(0));
        assertNull(b.viewer);
        assertEquals("1 videos", b.itemCountView.getText().toString());
    }

    @Test public void longPressAsksBeforeDeletingAndShowsAFailedDelete() throws Exception {
        FileBrowser b = open();
        View cell0 = b.grid.getAdapter().getView(0, null, b.grid);
        // A long press on the import tile is not handled and opens no dialog, so the latest dialog
        // is still the progress dialog.
        assertFalse(b.grid.getOnItemLongClickListener().onItemLongClick(b.grid, cell0, 0, 100));
        assertSame(b.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
        View cell1 = b.grid.getAdapter().getView(1, null, b.grid);
        assertTrue(b.grid.getOnItemLongClickListener().onItemLongClick(b.grid, cell1, 1, 101));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(photo.delete()); // gone before the user confirms
        // Confirming now fails because the file is gone; the browser reports this in a toast and
        // still reloads, leaving only the video.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(b);
        assertEquals("Couldn't delete VHS_2.JPG", ShadowToast.getTextOfLatestToast());
        assertEquals("1 videos", b.itemCountView.getText().toString());
    }

    @Test public void importTileOpensThePickerAndReturnsThePick() throws Exception {
        FileBrowser b = open();
        b.grid.performItemClick(null, 0, 100);
        Intent pick = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        Uri picked = Uri.parse("content://docs/video/7");
        // The picked URI is passed straight back as this activity's result, and the browser
        // finishes.
        shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(picked, shadowOf(b).getResultIntent().getData());
        assertTrue(b.isFinishing());
    }

    @Test public void gamepadKeysDriveTheViewer() throws Exception {
        FileBrowser b = open();
        tap(b, video);
        playing(b);
        // BUTTON_X hides the header bar and pins the controls; pressing it again below restores
        // both.
        key(b::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_X, true);
        assertNull(b.contentView.findViewById(b.viewId));
        assertTrue(b.adapter.pinned);
        key(b::dispatchKeyEvent, KeyEvent.KEYCODE_DEL, true);
        key(b::dispatchKeyEvent, KeyEvent.KEYCODE_SPACE, true);
        key(b::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_X, true);
        assertNotNull(b.contentView.findViewById(b.viewId));
        assertFalse(b.adapter.pinned);
        // BUTTON_B goes through the controls' own dispatch and closes the viewer, detaching the
        // VideoView.
        key(b.adapter::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_B, true);
        assertNull(b.viewer);
        assertFalse(b.viewerOpen);
        assertNull(b.videoView.getParent());
        // taps work again once the viewer is closed
        assertNotNull(tap(b, photo));
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(b.viewer);
    }
}
