/*
 * Full-screen activity that shows media items in a four-column GridView for a path passed in its
 * launching intent, with static helpers for a delete confirmation dialog and video thumbnails.
 * onCreate builds the shared layout-parameter objects. Only when a TEXT or STREAM extra supplies a
 * path does it wire the grid listeners and post the first FileListLoader. onResume, when the grid
 * view exists, posts a second loader and starts a third on a background thread. updateGridSizes
 * rewrites the shared item, thumbnail and label parameters in place after orientation changes. The
 * viewer field tracks an open ClipMenuView so that back and gamepad keys can close it.
 */
package com.evlenex.vhscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.browser.ClipMediaController;
import app.browser.ClipMenuView;
import app.browser.DeleteConfirmListener;
import app.browser.DialogButtonListener;
import app.browser.FileItemClickListener;
import app.browser.FileItemLongClickListener;
import app.browser.FileListLoader;

import com.evlenex.vhscamcorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileBrowser extends Activity {
   public static final String[] supportedExtensions = new String[]{"mp4", "jpg"};
   /**
    * Content size as last measured by updateGridSizes, swapped if needed so that width and height
    * match the orientation passed in.
    */
   public int viewHeight;
   public int viewId;
   public int viewWidth;
   /**
    * Self-reference set in the constructor, used as the Context for dialogs and views built here
    * and by the helper classes.
    */
   public final FileBrowser activity;
   public ClipMediaController adapter;
   public boolean tutorialDismissed;
   public View contentView;
   public TextView itemCountView;
   public int textMargin;
   public float textSize;
   public ArrayList items;
   public ProgressDialog progressDialog;
   public Handler handler;
   public ImageView imageView;
   public AbsListView.LayoutParams itemLayoutParams;
   public LinearLayout.LayoutParams labelLayoutParams;
   public LinearLayout.LayoutParams thumbLayoutParams;
   /**
    * Created on each resume and released and nulled on pause, so it is null while the activity is
    * paused.
    */
   public MediaMetadataRetriever retriever;
   public SharedPreferences preferences;
   public VideoView videoView;
   public boolean viewerOpen;
   /**
    * Path from the launching intent, with the TEXT extra taking precedence over STREAM; it stays
    * null when neither is present.
    */
   public String pendingPath;
   public GridView grid;
   /**
    * Currently open viewer, or null; every key path that dismisses it also resets this field.
    */
   public ClipMenuView viewer;
   /**
    * Recomputed by updateGridSizes: only index 1 becomes nonzero, holding half the space left
    * beside the thumbnail inside one cell.
    */
   public final int[] gridPadding;
   public SimpleDateFormat dateFormat;

   public FileBrowser() {
      this.gridPadding = new int[]{0, 0, 0, 0};
      this.textMargin = 0;
      this.textSize = 11.0F;
      this.itemCountView = null;
      this.items = null;
      this.grid = null;
      this.progressDialog = null;
      this.dateFormat = null;
      this.itemLayoutParams = null;
      this.thumbLayoutParams = null;
      this.labelLayoutParams = null;
      this.tutorialDismissed = false;
      this.viewer = null;
      this.preferences = null;
      this.retriever = null;
      this.handler = null;
      this.adapter = null;
      this.videoView = null;
      this.imageView = null;
      this.pendingPath = null;
      this.viewerOpen = false;
      this.activity = this;
   }

   /**
    * Shows a delete confirmation for the file at path and does nothing when the browser's activity
    * reference is null or the file no longer exists. With a thumbnail, the message is laid out
    * beside a square image; without one, a plain dialog message is used.
    */
   public static void showDeleteConfirm(FileBrowser browser, String path, Bitmap thumbnail) {
      File file = new File(path);
      // Takes the text after the last occurrence of character 47; when that character is absent,
      // lastIndexOf returns -1 and the whole path is kept.
      String fileName = path.substring(1 + path.lastIndexOf(47));
      FileBrowser owner = browser.activity;
      if(owner != null && file.exists()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(owner);
         builder.setTitle(browser.getString(R.string.CLIP_VIEWER_DEL_CONFIRM_TITLE));
         if(thumbnail != null) {
            LinearLayout layout = new LinearLayout(owner);
            TextView messageView = new TextView(owner);
            ImageView thumbView = new ImageView(owner);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Left padding is 24dp converted to pixels through the display density, while the top
            // and bottom paddings are 16 raw pixels.
            layout.setPadding((int)(24.0F * browser.getResources().getDisplayMetrics().density), 16, 0, 16);
            messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            messageView.setText(browser.getString(R.string.CLIP_VIEWER_DEL_CONFIRM_BODY, new Object[]{fileName}));
            messageView.setTextSize(14.0F);
            messageView.setGravity(Gravity.CENTER);
            browser.getResources().getDisplayMetrics();
            // Only index 1 is read: 72dp in pixels, for example 144 at density 2.0, used for both
            // sides of the thumbnail.
            int[] thumbSize = new int[]{0, (int)(browser.getResources().getDisplayMetrics().density * 72.0F)};
            thumbView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize[1], thumbSize[1]));
            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbView.setImageBitmap(thumbnail);
            layout.addView(thumbView);
            layout.addView(messageView);
            builder.setView(layout);
         } else {
            builder.setMessage(browser.getString(R.string.CLIP_VIEWER_DEL_CONFIRM_BODY, new Object[]{fileName}));
         }

         // OK is placed in the negative slot with DeleteConfirmListener and Cancel in the positive
         // slot with DialogButtonListener(0); anyone moving the buttons must keep each label with
         // its own listener.
         builder.setNegativeButton(R.string.GENERAL_NAV_OK_ITEM_TITLE, new DeleteConfirmListener(browser, file, fileName));
         builder.setPositiveButton(R.string.GENERAL_NAV_CANCEL_ITEM_TITLE, new DialogButtonListener(0));
         builder.create().show();
      }

   }

   /**
    * Extracts a MINI_KIND frame thumbnail from the video at path and, when one is produced, also
    * writes it to file as JPEG at quality 90. Returns null if extraction throws or yields nothing.
    * Write failures are caught and ignored, and the bitmap is still returned.
    */
   public static Bitmap createThumbnail(FileBrowser browser, File file, String path) {
      Bitmap bitmap = null;

      try {
         bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
      } catch (Exception e) {
      }

      if(bitmap != null) {
         try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
         } catch (FileNotFoundException e) {
            e.getMessage();
         } catch (IOException e) {
            e.getMessage();
         }
      }

      return bitmap;
   }

   /**
    * Requires contentView and the three layout-parameter objects from onCreate. Worked example:
    * width 1280 gives cellWidth 320, thumbHeight floor(320/1.3333)=240 and label 48, so each item
    * is 320x288. The thumbnail becomes 280x240 and padding[1] becomes (320-280)/2=20.
    */
   public final void updateGridSizes(int orientation) {
      this.viewWidth = this.contentView.getWidth();
      this.viewHeight = this.contentView.getHeight();
      int swap;
      // Swapping keeps width and height
      // consistent with the requested orientation even if the view still reports the old layout.
      if(orientation == Configuration.ORIENTATION_PORTRAIT) {
         if(this.viewWidth > this.viewHeight) {
            swap = this.viewWidth;
            this.viewWidth = this.viewHeight;
            this.viewHeight = swap;
         }
      } else if(orientation == Configuration.ORIENTATION_LANDSCAPE && this.viewHeight > this.viewWidth) {
         swap = this.viewWidth;
         this.viewWidth = this.viewHeight;
         this.viewHeight = swap;
      }

      // Four columns with 4:3 thumbnails and a label a fifth of the thumbnail height.
      int cellWidth = (int)Math.floor((float)this.viewWidth / 4.0);
      int thumbHeight = (int)Math.floor((float)cellWidth / 1.3333);
      int labelHeight = thumbHeight / 5;
      // These parameter objects are changed in place rather than replaced, so anything already
      // holding a reference to them sees the new sizes.
      AbsListView.LayoutParams itemParams = this.itemLayoutParams;
      itemParams.width = cellWidth;
      itemParams.height = thumbHeight + labelHeight;
      // The thumbnail keeps seven eighths of the cell width, while its height is still derived
      // from the full cell width.
      this.thumbLayoutParams.width = cellWidth - (int)((float)cellWidth * 0.125F);
      this.thumbLayoutParams.height = (int)((float)cellWidth / 1.3333F);
      int[] padding = this.gridPadding;
      padding[0] = 0;
      padding[1] = (cellWidth - this.thumbLayoutParams.width) / 2;
      padding[2] = 0;
      padding[3] = 0;
      this.labelLayoutParams.width = this.thumbLayoutParams.width;
      this.labelLayoutParams.height = labelHeight;
      // Text settings follow the shorter side: size 11 when wider than tall, otherwise 7.26. The
      // margin is 11.8 percent of the shorter dimension, for example (int)(720*0.118)=84.
      if(this.viewWidth > this.viewHeight) {
         this.textSize = 11.0F;
         this.textMargin = (int)((float)this.viewHeight * 0.118F);
      } else {
         this.textSize = 7.26F;
         this.textMargin = (int)((float)this.viewWidth * 0.118F);
      }

   }

   /**
    * Returns true to consume an event. Non-gamepad events and repeated gamepad events can only
    * close an open viewer with back. A gamepad event's first down or up goes through the
    * action-specific branch. Anything not consumed falls through to the default dispatch.
    */
   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      int source = event.getSource();
      boolean fromGamepad = false;
      // A mask test, so a device that reports the gamepad bits together with other source bits
      // still counts as a gamepad.
      if((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
         fromGamepad = true;
      }

      // Delete and space are swallowed for every input source.
      if(event.getKeyCode() != KeyEvent.KEYCODE_DEL && event.getKeyCode() != KeyEvent.KEYCODE_SPACE) {
         if(!fromGamepad || event.getRepeatCount() != 0) {
            // On this path, back closes the viewer on whichever action arrives first, including
            // key down.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.viewer != null) {
               this.viewer.dismiss();
               this.viewer = null;
               return true;
            }
         } else {
            event.getAction();
            event.getKeyCode();
            event.isLongPress();
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
               // On key down, gamepad X and Y are reported as unhandled and are not
               // dispatched further.
               if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y) {
                  return false;
               }
            } else if(event.getAction() == KeyEvent.ACTION_UP) {
               int keyCode = event.getKeyCode();
               // On key up, back or B closes the viewer only when one is open.
               if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                  if(this.viewer != null) {
                     this.viewer.dismiss();
                     this.viewer = null;
                     return true;
                  }
               } else if(keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                  if(this.viewer != null) {
                     this.viewer.toggleController();
                  }
                  return true;
               }
            }
         }

         return super.dispatchKeyEvent(event);
      } else {
         return true;
      }
   }

   /**
    * Only request code 69 with RESULT_OK and a non-null URI is forwarded; any other result leaves
    * the activity open.
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The picked URI becomes this activity's own result and the activity
      // closes.
      if(data != null && requestCode == 69 && resultCode == RESULT_OK) {
         Uri uri = data.getData();
         if(uri != null) {
            Intent result = new Intent();
            result.setData(uri);
            this.setResult(RESULT_OK, result);
            this.finish();
         }
      }

   }

   /**
    * Recomputes sizes for the new orientation, then calls invalidateViews so the grid rebuilds its
    * item views with the updated parameters.
    */
   @Override
   public final void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      int orientation = configuration.orientation;
      // Without a folder extra onCreate stopped before contentView, and there is no grid to lay
      // out.
      if(this.contentView == null) {
         return;
      }
      this.contentView.invalidate();
      this.updateGridSizes(orientation);
      this.grid.invalidateViews();
   }

   /**
    * The window setup, layout parameters, progress dialog, media views and adapter are created
    * before the intent check. They therefore exist even when onCreate returns early for lack of a
    * path extra.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Removing the title must happen before setContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.setContentView(R.layout.file_browser);
      this.handler = new Handler(Looper.getMainLooper());
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
      this.dateFormat = new SimpleDateFormat("MMM d");
      this.viewId = View.generateViewId();
      this.pendingPath = null;
      this.grid = (GridView)this.findViewById(R.id.grid);
      // Fixed pixel sizes, used until updateGridSizes computes sizes from the measured content
      // view.
      this.itemLayoutParams = new AbsListView.LayoutParams(336, 304);
      this.thumbLayoutParams = new LinearLayout.LayoutParams(336, 256);
      this.labelLayoutParams = new LinearLayout.LayoutParams(336, 256);
      this.itemCountView = (TextView)this.findViewById(R.id.numItems);
      this.progressDialog = new ProgressDialog(this.activity, R.style.progSpin);
      this.progressDialog.setCancelable(false);
      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.videoView = new VideoView(this.activity);
      this.imageView = new ImageView(this.activity);
      this.adapter = new ClipMediaController(this, this.activity);
      // With neither extra, the method returns before the listeners, contentView and first loader
      // are set up.
      String text = this.getIntent().getStringExtra("android.intent.extra.TEXT");
      if(text != null) {
         this.pendingPath = text;
      } else {
         String stream = this.getIntent().getStringExtra("android.intent.extra.STREAM");
         if(stream == null) {
            return;
         }

         this.pendingPath = stream;
      }

      if(this.grid != null) {
         this.itemCountView.setText(this.getString(R.string.CLIP_VIEWER_LOADING_VIDEOS));
         this.grid.setBackgroundColor(-16777216);
         this.grid.setOnItemClickListener(new FileItemClickListener(this));
         this.grid.setOnItemLongClickListener(new FileItemLongClickListener(this));
         this.contentView = this.findViewById(android.R.id.content);
         this.contentView.setTag("Main Content View");
         // Queued on the view, so the first load runs on the UI thread after onCreate has
         // returned.
         this.contentView.post(new FileListLoader(this, 0));
      }

   }

   /**
    * The retriever's release() declares IOException, which is why it is caught. The field is
    * nulled so that onResume always starts from a fresh instance.
    */
   @Override
   public final void onPause() {
      super.onPause();
      if(this.retriever != null) {
         try {
            this.retriever.release();
         } catch (IOException e) {
            e.toString();
         }

         this.retriever = null;
      }

   }

   /**
    * Each resume creates a new retriever that pairs with the release in onPause. Loader 1 runs on
    * the main handler and loader 2 on its own thread, so the two can run at the same time.
    * viewerOpen is reset on each resume.
    */
   @Override
   public final void onResume() {
      super.onResume();
      this.retriever = new MediaMetadataRetriever();
      if(this.grid != null) {
         this.handler.post(new FileListLoader(this, 1));
         (new Thread(new FileListLoader(this, 2))).start();
      }

      this.viewerOpen = false;
   }
}
