/*
 * A long press on a clip opens the delete confirmation with its path. When the thumbnail ImageView
 * has a drawable, it also passes a bitmap taken from the view's drawing cache. The null
 * placeholder entry returns false, so the press is not consumed.
 */
package app.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlenex.vhscommon.FileBrowser;

public final class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final FileBrowser browser;

    public FileItemLongClickListener(FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        if (this.browser.items.get(position) == null) {
            return false;
        }

        String clipPath = ((ClipEntry) this.browser.items.get(position)).path;
        // Each grid cell is expected to be a LinearLayout whose first child is the thumbnail
        // ImageView.
        ImageView thumbnailView = (ImageView) ((LinearLayout) view).getChildAt(0);
        Bitmap previewImage = null;
        if (thumbnailView.getDrawable() != null) {
            thumbnailView.buildDrawingCache();
            previewImage = thumbnailView.getDrawingCache();
        }

        FileBrowser.showDeleteConfirm(this.browser, clipPath, previewImage);
        return true;
    }
}
