/*
 * Opens a full-screen viewer when a grid item is tapped. Position 0 holds the placeholder entry
 * and opens the video picker instead. For any other position it builds a black ClipMenuView
 * overlay and moves the shared videoView or imageView into it, depending on whether the extension
 * is MP4. It then adds the overlay to the content view and keeps it as browser.viewer. For videos,
 * playback and the clip menu start in VideoPreparedListener once the video is ready.
 */
package app.browser;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.evlenex.vhscommon.FileBrowser;
import com.evlenex.vhscommon.VhsCam;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final FileBrowser browser;

    public FileItemClickListener(FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        FileBrowser activity = this.browser.activity;
        // While viewerOpen is set, taps are ignored. Opening a viewer sets it, which blocks
        // further taps.
        if (!this.browser.viewerOpen) {
            ArrayList items = this.browser.items;
            // items stays null until a loader run publishes it, so a tap before that does nothing.
            if (items != null) {
                // Index 0 is the null placeholder that FileListLoader inserts, so it opens the
                // picker rather than a clip.
                if (position == 0) {
                    String[] extensions = FileBrowser.supportedExtensions;
                    VhsCam.openVideoPicker(activity);
                    return;
                }

                this.browser.viewerOpen = true;
                String path = ((ClipEntry) items.get(position)).path;
                ClipMenuView overlay = new ClipMenuView(this.browser, activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                String[] extensions = FileBrowser.supportedExtensions;
                Uri viewerUri = FileProvider.getUriForFile(activity, new File(path));
                overlay.path = path;
                // The extension is the upper-cased text after the last dot, e.g. a/b.mp4 gives
                // MP4.
                overlay.extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                params.gravity = Gravity.CENTER;
                overlay.setGravity(Gravity.CENTER);
                overlay.setOrientation(LinearLayout.VERTICAL);
                // -16777216 is opaque black (0xFF000000).
                overlay.setBackgroundColor(-16777216);
                overlay.setOnClickListener(null);
                overlay.setOnTouchListener(null);
                overlay.setOnLongClickListener(null);
                if (overlay.extension.equals("MP4")) {
                    // The shared view is detached from any earlier parent first, since a View can
                    // have only one parent and addView would throw.
                    ViewGroup videoParent = (ViewGroup) this.browser.videoView.getParent();
                    if (videoParent != null) {
                        videoParent.removeView(this.browser.videoView);
                    }

                    this.browser.videoView.setVideoURI(viewerUri);
                    this.browser.videoView.setLayoutParams(params);
                    this.browser.videoView.setOnPreparedListener(new VideoPreparedListener(overlay, path));
                    // The browser's adapter serves as the MediaController: it is anchored to the
                    // video view, drives it, and is attached to it.
                    this.browser.adapter.setAnchorView(this.browser.videoView);
                    this.browser.adapter.setMediaPlayer(this.browser.videoView);
                    this.browser.videoView.setMediaController(this.browser.adapter);
                    overlay.addView(this.browser.videoView);
                } else {
                    ViewGroup imageParent = (ViewGroup) this.browser.imageView.getParent();
                    if (imageParent != null) {
                        imageParent.removeView(this.browser.imageView);
                    }

                    this.browser.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Other files are decoded whole into a bitmap. decodeFile returns null for an
                    // unreadable file, which leaves the image empty.
                    this.browser.imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                    this.browser.imageView.setBackgroundColor(-16777216);
                    overlay.addView(this.browser.imageView);
                    this.browser.imageView.getParent();
                }

                overlay.setOnTouchListener(new ClickOnTouchListener());
                // Only an unparented overlay is added to the content view and recorded as
                // browser.viewer.
                if (overlay.getParent() == null) {
                    Objects.toString(this.browser.contentView.getTag());
                    ((ViewGroup) this.browser.contentView).addView(overlay, params);
                    this.browser.viewer = overlay;
                }
            }
        }
    }
}
