/*
 * Runnable whose action selects one step of filling the clip grid. Action 0 sets the grid sizes
 * and the adapter and may add a tutorial info bar. Action 1 shows the progress dialog. Any other
 * action scans pendingPath for supported files on the calling thread, publishes the list as
 * browser.items, and posts a follow-up to the browser handler. DeleteConfirmListener posts action
 * 1 to the handler and runs the scan on a new thread.
 */
package app.browser;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.camera.ViewClickListener;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.FileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public final class FileListLoader implements Runnable {
    public final int action;
    public final FileBrowser browser;

    public FileListLoader(FileBrowser browser, int action) {
        this.action = action;
        this.browser = browser;
    }

    @Override
    public final void run() {
        String current;
        File curDir;
        String fileName;
        String modified;
        ClipEntry clip;
        Activity activity;
        TextView info;
        TextView button;
        switch (this.action) {
            case 0:
                String[] exts = FileBrowser.supportedExtensions;
                this.browser.updateGridSizes(0);
                this.browser.grid.setAdapter(new ClipListAdapter(this.browser));
                activity = this.browser.activity;
                // The info bar is shown only when the tutorial was not dismissed and the preference
                // is unset or true.
                if (!this.browser.tutorialDismissed && this.browser.preferences.getBoolean("filebrowser_tutorial", true)) {
                    FrameLayout infoContainer = new FrameLayout(activity);
                    // The bar spans the full width, is textMargin tall, and sits at the bottom of
                    // the content view.
                    FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.browser.textMargin);
                    infoContainer.setBackgroundColor(0xDD333232);
                    infoParams.gravity = Gravity.BOTTOM;

                    info = new TextView(activity);
                    info.setText(this.browser.getString(R.string.CLIP_VIEWER_INFO_BAR_LABEL));
                    info.setTextColor(-1);
                    info.setTextSize(14.0f);
                    info.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    info.setPadding(38, 0, 0, 0);
                    infoContainer.addView(info);

                    button = new TextView(activity);
                    button.setText(this.browser.getString(R.string.CLIP_VIEWER_INFO_BAR_BUTTON_OK));
                    button.setTextSize(16.0f);
                    button.setTypeface(null, Typeface.BOLD);
                    button.setTextColor(0xFF00AAFF);
                    button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    button.setPadding(0, 0, 38, 0);
                    button.setOnClickListener(new ViewClickListener(1, this.browser));
                    infoContainer.addView(button);
                    ((ViewGroup) this.browser.contentView).addView(infoContainer, infoParams);
                }
                return;
            case 1:
                this.browser.progressDialog.show();
                return;
            default:
                current = this.browser.pendingPath;
                String[] extensions = FileBrowser.supportedExtensions;
                ArrayList<ClipEntry> result = new ArrayList<>();
                curDir = new File(current);
                // A missing, non-directory or unreadable path still publishes a list that holds
                // only the placeholder.
                if (curDir.exists() && curDir.isDirectory() && curDir.canRead()) {
                    File[] fileList = curDir.listFiles();
                    if (fileList.length >= 1) {
                        // Each file is paired with its modification time, so Arrays.sort orders
                        // the files by TimedFile's own comparison.
                        TimedFile[] ftemp = new TimedFile[fileList.length];
                        for (int i = 0; i < fileList.length; i++) {
                            File temp = fileList[i];
                            TimedFile ft = new TimedFile();
                            ft.file = temp;
                            ft.lastModified = temp.lastModified();
                            ftemp[i] = ft;
                        }

                        Arrays.sort(ftemp);
                        for (int j = 0; j < fileList.length; j++) {
                            if (!ftemp[j].file.isDirectory()) {
                                // The extension is the upper-cased text after the last dot. A name
                                // with no dot gives the whole path, since lastIndexOf returns -1
                                // and the substring starts at 0.
                                String extension = ftemp[j].file.toString().substring(ftemp[j].file.toString().lastIndexOf('.') + 1).toUpperCase();
                                // Only the first two supportedExtensions entries are checked, and
                                // the comparison ignores case.
                                for (int k = 0; k < 2; k++) {
                                    if (extension.equals(extensions[k].toUpperCase())) {
                                        fileName = ftemp[j].file.toString();
                                        // save capture date
                                        modified = this.browser.dateFormat.format(new Date(ftemp[j].file.lastModified()));
                                        clip = new ClipEntry();
                                        clip.path = fileName;
                                        clip.label = modified;
                                        if (!extension.equals("MP4")) {
                                            result.add(clip);
                                        } else {
                                            result.add(clip);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The placeholder goes in before the list is published, so the grid never reads it
                // without. For example, two clips give [null, a, b].
                result.add(0, null);
                this.browser.items = result;
                // The follow-up, PostedAction code 3 with this runnable, runs on the handler's
                // thread after items has been set.
                this.browser.handler.post(new androidx.activity.PostedAction(3, this));
                return;
        }
    }
}
