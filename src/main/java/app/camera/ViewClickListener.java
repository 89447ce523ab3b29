/*
 * Routes view clicks to one of four behaviours chosen by action, casting target to the object that
 * action needs. Action 0 steps an AnimationState image sequence. Action 1 dismisses the file
 * browser tutorial and saves that choice. Action 2 collapses the toolbar's expanded action view.
 * The ToolbarHost constructor sets action 3, which falls to the default branch.
 */
package app.camera;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.evlenex.vhscommon.FileBrowser;

import menu.ActionItem;

import widget.ExpandedItemHolder;
import widget.ToolbarHost;

public final class ViewClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ViewClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    public ViewClickListener(ToolbarHost host) {
        this.action = 3;
        this.target = host;
        host.view.getContext();
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                AnimationState state = (AnimationState) this.target;
                RelativeLayout rl = state.container;
                ImageView[] images = state.images;
                // The index advances before the bounds check. With count 3 and the index starting
                // at 0, clicks show images 1 and 2, and the third click resets to 0 and removes
                // the container.
                state.index++;
                if (state.index >= state.count) {
                    state.index = 0;
                    state.running = false;
                    ((ViewGroup) rl.getParent()).removeView(rl);
                    androidx.activity.PostedAction callback = state.onFinished;
                    if (callback != null) {
                        callback.run();
                    }
                } else if (images[state.index] != null) {
                    // Clicks are blocked until the ClickableResetRunnable posted below restores
                    // them after 3000 ms.
                    rl.setClickable(false);
                    int prev = state.index - 1;
                    if (prev >= 0) {
                        // Only the previous image is hidden, so
                        // slot 0 is never hidden here.
                        images[prev].setVisibility(View.INVISIBLE);
                    }
                    images[state.index].setVisibility(View.VISIBLE);
                    images[state.index].setImageAlpha(255);
                    images[state.index].bringToFront();
                    state.handler.postDelayed(new ClickableResetRunnable(state, 0), 3000L);
                }
                break;
            }

            case 1: {
                FileBrowser browser = (FileBrowser) this.target;
                browser.tutorialDismissed = true;
                String tutorialKey = "filebrowser_tutorial";
                ((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
                SharedPreferences.Editor editor = browser.preferences.edit();
                editor.putBoolean(tutorialKey, false);
                // commit() writes the false flag synchronously on the calling thread.
                editor.commit();
                break;
            }

            case 2: {
                Toolbar toolbar = (Toolbar) this.target;
                ExpandedItemHolder expandedHolder = toolbar.expandedItemHolder;
                ActionItem item = (expandedHolder == null) ? null : expandedHolder.item;
                if (item != null) {
                    item.collapseActionView();
                }
                break;
            }

            default: {
                ToolbarHost host = (ToolbarHost) this.target;
                if (host.menu != null) {
                    host.getClass();
                }
                break;
            }
        }
    }
}
