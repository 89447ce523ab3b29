/*
 * Handles the confirm button of a delete dialog for one clip. It deletes the file. On success it
 * also deletes the cached thumbnail, removes the file's MediaStore video row, broadcasts a media
 * scan for its URI and closes any open viewer overlay. On failure a short toast names the file.
 * Either way, if a grid exists, the browser handler gets a loader step that shows the progress
 * dialog, and a new thread rescans the directory.
 */
package app.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.FileBrowser;

import java.io.File;
import java.util.Objects;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final FileBrowser browser;
    public final File file;
    public final String fileName;

    public DeleteConfirmListener(FileBrowser browser, File file, String fileName) {
        this.browser = browser;
        this.file = file;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context appContext = this.browser.activity;
        if (!this.file.delete()) {
            String[] exts = FileBrowser.supportedExtensions;
            // The toast shows only the part of the path after the last slash, e.g. /x/clip.MP4
            // gives clip.MP4.
            Toast.makeText(browser, this.browser.getString(R.string.CLIP_VIEWER_DEL_ERROR, this.file.getPath().substring(this.file.getPath().lastIndexOf('/') + 1)), Toast.LENGTH_SHORT).show();
        } else {
            // The thumbnail name swaps the last four characters of the file name for .JPG, e.g.
            // clip.MP4 becomes clip.JPG, looked up in the external cache dir.
            String clipperCache = this.fileName.substring(0, this.fileName.length() - 4) + ".JPG";
            File thumbFile = new File(this.browser.getExternalCacheDir(), clipperCache);
            if (!thumbFile.delete()) {
                Objects.toString(this.browser.getExternalCacheDir());
            }

            Uri videoURI = MediaStore.Video.Media.getContentUri("external");
            // Deletes every external video row whose _data column equals the deleted path, so the
            // media index no longer lists the removed file.
            appContext.getContentResolver().delete(videoURI, "_data = ?", new String[]{this.file.getPath()});
            Uri targetURI = Uri.fromFile(this.file);
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetURI);
            appContext.sendBroadcast(mediaScanIntent);
            ClipMenuView overlay = this.browser.viewer;
            // The overlay is dismissed and the reference cleared, so browser.viewer never points
            // at a dismissed overlay.
            if (overlay != null) {
                overlay.dismiss();
                this.browser.viewer = null;
            }
        }

        String[] exts = FileBrowser.supportedExtensions;
        // Without a grid there is nothing to refresh, so neither the progress step nor the rescan
        // runs.
        if (this.browser.grid == null) {
            return;
        }

        // re-scan with new data
        this.browser.handler.post(new FileListLoader(browser, 1));
        (new Thread(new FileListLoader(browser, 2))).start();
    }
}
