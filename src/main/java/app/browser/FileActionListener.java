/*
 * Performs one of two actions on a clip file picked from the browser menu. Mode 0 shares the file
 * through a system chooser. Any other mode returns the path as the result of the browser activity
 * and finishes it. The path is fixed at construction, and the browser screen is reached through
 * the menu view's browser field.
 */
package app.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.FileBrowser;

import java.io.File;

public final class FileActionListener implements View.OnClickListener {
    public final int mode;
    public final ClipMenuView browser;
    public final String path;

    public FileActionListener(ClipMenuView browser, String path, int mode) {
        this.mode = mode;
        this.browser = browser;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        String path = this.path;
        ClipMenuView menu = this.browser;
        switch(this.mode) {
            case 0: {
                FileBrowser fileBrowser = menu.browser;
                String[] extensions = FileBrowser.supportedExtensions;
                // The text after the last dot is upper-cased, so "clip.mp4" gives "MP4"; a path
                // with no dot yields the whole path in upper case.
                String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                // The file is exposed through FileProvider as a content URI rather than as a raw
                // file path.
                Uri uri = FileProvider.getUriForFile(fileBrowser.activity, new File(path));
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.putExtra("android.intent.extra.SUBJECT", fileBrowser.getString(R.string.SHARE_GMAIL_SUBJECT));
                intent.putExtra("android.intent.extra.TEXT", "");
                // Grants the receiver read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only MP4 is shared as video; every other extension is offered as an image.
                if(extension.equals("MP4")) {
                    intent.setType("video/*");
                }
                else {
                    intent.setType("image/*");
                }

                fileBrowser.startActivity(Intent.createChooser(intent, fileBrowser.getString(R.string.CLIP_VIEWER_SHARE_WITH)));
                break;
            }
            default: {
                ClipMenuView viewer = menu.browser.viewer;
                if(viewer != null) {
                    // The viewer is dismissed before the path is returned as RESULT_OK.
                    viewer.dismiss();
                    menu.browser.viewer = null;
                }

                Intent result = new Intent();
                // The result carries the plain path parsed as a Uri, not a content URI.
                result.setData(Uri.parse(path));
                menu.browser.setResult(Activity.RESULT_OK, result);
                menu.browser.finish();
            }
        }
    }
}
