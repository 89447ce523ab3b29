/*
 * On a tap, builds a preview bitmap for a clip and opens the browser's delete confirmation with
 * it. MP4 files get a video thumbnail, JPG files are decoded in full, and any other extension
 * passes a null bitmap.
 */
package app.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;

import com.evlenex.vhscommon.FileBrowser;

public final class ThumbnailClickListener implements View.OnClickListener {
    public final ClipMenuView browser;
    public final String extension;
    public final String path;

    public ThumbnailClickListener(ClipMenuView browser, String extension, String path) {
        this.browser = browser;
        this.extension = extension;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        Bitmap thumbnail;
        // The comparison is case-sensitive, so only upper-case "MP4" and "JPG" match.
        if(this.extension.equals("MP4")) {
            thumbnail = null;
            try {
                // Requests a mini thumbnail. Any failure leaves the thumbnail null.
                thumbnail = ThumbnailUtils.createVideoThumbnail(this.path,
                        MediaStore.Video.Thumbnails.MINI_KIND);
            }
            catch(Exception exc) {
                // An unreadable video simply gets no thumbnail.
            }

            FileBrowser.showDeleteConfirm(this.browser.browser, this.path, thumbnail);
            return;
        }

        if(this.extension.equals("JPG")) {
            // decodeFile loads the image at full size and returns null if the file cannot be
            // decoded.
            thumbnail = BitmapFactory.decodeFile(this.path);
        }
        else {
            thumbnail = null;
        }

        FileBrowser.showDeleteConfirm(this.browser.browser, this.path, thumbnail);
    }
}
