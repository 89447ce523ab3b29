/*
 * Shows the MP4 videos and JPG photos in one folder as a four-column grid of thumbnails, newest
 * first, with an import tile fixed at position zero. onCreate reads the folder path from the
 * launching intent, builds layout params that every cell shares, and waits until the root view has
 * been laid out before it sizes the cells and attaches the adapter. onResume creates the metadata
 * retriever and calls refreshList, which scans the folder on a worker thread and posts the results
 * to the main thread. Tapping an item opens a full-screen PreviewLayout with a share,
 * return-to-caller and delete overlay, and a long-press asks to delete. A picked or returned file
 * goes back to the caller as EXTRA_STREAM with RESULT_OK.
 */
package com.evlenex.vhscamcorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FileBrowser extends Activity {  
  /**
   * scanMedia compares these without regard to case, and the adapter only builds thumbnails and
   * labels for these two types.
   */
  private static final String [] SUPPORTED_EXTENSIONS = {"mp4", "jpg"};
  private Context context = null;
  private Handler handler = null;
  private SharedPreferences prefs = null;
  /**
   * Set in onCreate to "<root>/.thumbcache". It holds one JPEG per video, named after the video
   * file with its last four characters replaced by ".JPG".
   */
  private String thumbCacheDir = null;
  /**
   * Hides the tutorial for the rest of this activity's life, alongside the stored preference that
   * hides it for later launches.
   */
  private boolean tutorialDismissed = false;
  private String rootPath = null;
  private ProgressDialog progressDialog = null;
  /**
   * Index 0 is always a null placeholder for the import tile. refreshList replaces the whole list
   * from its worker thread, and the adapter and click handlers read it.
   */
  private ArrayList<MediaItem> items = null;
  private GridView grid = null;
  private TextView countLabel = null;
  /**
   * Order is left, top, right, bottom for the thumbnail image view. updateLayoutSizes recomputes
   * it, and only the top value is ever nonzero.
   */
  private int thumbPadding [] = { 0, 0, 0, 0 };
  private int viewWidth;
  private int viewHeight;
  /**
   * Stays zero until updateLayoutSizes runs. It sets the height of both the action overlay and the
   * tutorial bar.
   */
  private int overlayHeight = 0;
  /**
   * Generated once in onCreate so that toggleActionOverlay can find an overlay it added earlier.
   */
  private int overlayId;
  private View rootView;
  private float labelTextSize = 11;
  /**
   * These three params objects are shared by every grid cell. Changing their fields in
   * updateLayoutSizes resizes all cells once the views are invalidated.
   */
  private AbsListView.LayoutParams cellParams = null;
  private LinearLayout.LayoutParams thumbParams = null;
  private LinearLayout.LayoutParams labelParams = null;
  private SimpleDateFormat dateFormat = null;
  /**
   * Created in onResume and released and nulled in onPause. While it is null, formatVideoDuration
   * returns null and video labels read "BAD FILE".
   */
  private MediaMetadataRetriever retriever = null;
  private LinearLayout.LayoutParams fullParams = null;
  /**
   * The preview that is open, or null. The back key, the controller's back handling, delete and
   * duplicate all close it through this field.
   */
  private PreviewLayout preview = null;
  /**
   * One VideoView and one ImageView are shared by every preview. PreviewLayout detaches them again
   * in clearContent.
   */
  private VideoView videoView = null;
  private ImageView imageView = null;
  private PlaybackController mediaController = null;
  /**
   * One grid entry. scanMedia sets size to -1 for MP4 and 0 for anything else, and it always
   * passes null as the tag.
   */
  private class MediaItem {
    public String path;
    public long size;
    public String dateText;
    public String tag;
    
    public MediaItem(final String p, final long s, final String d, final String t) {
      path = p;
      size = s;
      dateText = d;
      tag = t;
    }
  }
  
  /**
   * Binds items to grid cells. The count includes the import placeholder, and getItem returns
   * null, so the click handlers read items by position.
   */
  public class ThumbnailAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      if (items != null)
        return items.size();
      else
        return 0;
    }

    @Override
    public Object getItem(final int i) {
      return null;
    }

    @Override
    public long getItemId(final int i) {
      // Ids are offset by 100. For example, position 3 gets id 103.
      return 100 + i;
    } 
    
    @Override
    public View getView(final int i, View gridCell, final ViewGroup parent) {
      LinearLayout viewGroup;
      ImageView thumbView;
      TextView nameTextView;
      String filePath = null;
      String fileExt = "";
      Bitmap thumbBmp = null;
      File thumbFile;

      // A new cell is a vertical layout: the thumbnail on top and a one-line label below it.
      if (gridCell == null) {        
        viewGroup = new LinearLayout(context);
        viewGroup.setLayoutParams(cellParams);
        viewGroup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        viewGroup.setBackgroundColor(Color.TRANSPARENT);
        viewGroup.setPadding(0, 0, 0, 0);
        
        thumbView = new ImageView(context);
        thumbView.setLayoutParams(thumbParams);
        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbView.setPadding(thumbPadding[0], thumbPadding[1], thumbPadding[2], thumbPadding[3]);
        
        nameTextView = new TextView(context);
        nameTextView.setGravity(Gravity.CENTER);
        nameTextView.setPadding(0, 0, 0, 0);                
        nameTextView.setBackgroundColor(Color.BLACK);
        nameTextView.setTextColor(0xffe5e5e5);
        nameTextView.setTypeface(null, Typeface.BOLD);
        nameTextView.setMaxLines(1);
        nameTextView.setLayoutParams(labelParams);
        nameTextView.setTextSize(labelTextSize);
        
        viewGroup.addView(thumbView);
        viewGroup.addView(nameTextView);
      }
      else {
        // A recycled cell has the thumbnail at child 0 and the label at child 1, the same order
        // the branch above adds them.
        viewGroup = (LinearLayout)gridCell;
        thumbView = (ImageView)viewGroup.getChildAt(0);
        nameTextView = (TextView)viewGroup.getChildAt(1);
        viewGroup.setLayoutParams(cellParams);
        thumbView.setLayoutParams(thumbParams);
        nameTextView.setLayoutParams(labelParams);
        nameTextView.setTextSize(labelTextSize);
      }
      
      viewGroup.setBackgroundColor(Color.TRANSPARENT);
      thumbView.setImageBitmap(null);
      
      // Set placeholder data for the "import" item (first one).
      if (items.get(i) == null)
        nameTextView.setText(getString(R.string.fbrowser_import));
      else {
        filePath = items.get(i).path;
        // Upper-case text after the last dot. It stays "" for the placeholder, so neither type
        // branch runs and the cell falls back to the import drawable.
        fileExt = filePath.substring(filePath.lastIndexOf('.') + 1).toUpperCase();
      }
      
      if (fileExt.equals("MP4")) {
        // Try to load cached thumbnail. If that fails, generate a new one.
        String thumbFilename = filePath.substring(filePath.lastIndexOf('/') + 1);
        thumbFilename = thumbFilename.substring(0, thumbFilename.length() - 4);
        thumbFile = new File(thumbCacheDir + "/" + thumbFilename + ".JPG");
        if (thumbFile != null && thumbFile.exists()) {
          thumbBmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
        }
        else {
          // Generate a thumbnail for the grid cell view.          
          try {
            // Any exception from frame extraction is swallowed, which leaves thumbBmp null.
            thumbBmp = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
          } catch (Exception e) {}
          
          // Save a cache copy of the thumbnail.
          if (thumbBmp != null) {
            FileOutputStream ostream = null;
            try {
              // Stores the thumbnail as a JPEG at quality 90, so later getView calls decode this
              // file instead of extracting a frame again. Failures are only logged.
              ostream = new FileOutputStream(thumbFile);
              thumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
              ostream.close();
            } catch (FileNotFoundException e) {
              Log.d("FileBrowser", "File not found: " + e.getMessage());
            } catch (IOException e) {
              Log.d("FileBrowser", "Error accessing file: " + e.getMessage());
            }
          }
        }
        
        // Grab the duration.
        String duration = null;
        // The duration is read only when a thumbnail was obtained. Otherwise the label shows "BAD
        // FILE".
        if (thumbBmp != null) {
          duration = formatVideoDuration(Uri.parse(items.get(i).path));
        }
        if (duration == null)
          duration = "BAD FILE";
        // The label looks like "[MP4]  <date>  [01:05]", with the date taken from dateFormat.
        nameTextView.setText("[MP4]  " + items.get(i).dateText + "  [" + duration + "]");
      }
      else if (fileExt.equals("JPG")) {
        // Photos are decoded at full size straight from the file and are not cached.
        thumbBmp = BitmapFactory.decodeFile(filePath);
        nameTextView.setText("[JPG]  " + items.get(i).dateText);        
      }
      
      if (thumbBmp != null) {      
        thumbView.setImageBitmap(thumbBmp);
      }
      else {
        // When no bitmap is available, position 0 shows the import drawable and any other position
        // shows the x drawable.
        thumbView.setImageResource(i == 0 ? R.drawable.vimport : R.drawable.x);
      }
      
      return viewGroup;
    }
  };
  
  public FileBrowser() {
    // The activity is its own context for every view, dialog and the retriever.
    context = this;
  }
  
  /**
   * Returns the length as "MM:SS". It returns null when there is no retriever, the uri is null,
   * setDataSource throws, metadata extraction throws, or the duration is missing or empty.
   */
  private String formatVideoDuration(final Uri uri) {
    if (retriever == null)
      return null;
    else if (uri == null)
      return null;
    
    String result = null;
    Long timeInMillisec;
    
    try {
      retriever.setDataSource(context, uri);
    } catch (IllegalArgumentException ex) {
      Log.d("FileBrowser", "setDataSource error: " + ex.getMessage());
      return null;
    } catch (SecurityException ex) {
      Log.d("FileBrowser", "setDataSource error: " + ex.getMessage());
      return null;
    }
    
    String time;
    
    try {
      time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }
    catch (IllegalStateException e) {
      Log.e("FileBrowser", "Error grabbing metadata: " + e);
      return null;
    }
    
    if (time != null && time.length() > 0) {
      // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes are
      // not wrapped into hours: 3725000 ms gives "62:05".
      timeInMillisec = Long.parseLong(time);
      // Format to MM:SS for duration label display.
      result = String.format("%02d:%02d",
                             TimeUnit.MILLISECONDS.toMinutes(timeInMillisec),
                             TimeUnit.MILLISECONDS.toSeconds(timeInMillisec) -
                             TimeUnit.MINUTES.toSeconds((TimeUnit.MILLISECONDS.toMinutes(timeInMillisec)))
      );
    }
    
    return result;
  }
  
  /**
   * Reads lastModified once per file, so every comparison during the sort uses the same value.
   * compareTo orders newest first.
   */
  private class FileEntry implements Comparable {
    public File file;
    public long lastModified;

    public FileEntry(File f) {
      this.file = f;
      this.lastModified = f.lastModified();
    }

    @Override
    public int compareTo(Object other) {
      long otherModified = ((FileEntry) other).lastModified;
      // For example, 200 against 100 returns -1, so the entry with timestamp 200 sorts ahead.
      if (this.lastModified > otherModified)
        return -1;
      else
        return (this.lastModified == otherModified) ? 0 : 1;
    }
  }

  /**
   * Returns matching files as MediaItems, newest first. A missing or unreadable directory gives an
   * empty list, never null.
   */
  private ArrayList<MediaItem> scanMedia(final String path,
                                         final String[] extensions) {
    File directory = new File(path);
    ArrayList<MediaItem> results = new ArrayList<MediaItem>();
    
    if (!directory.exists())
      Log.d("FileBrowser", "Couldn't find " + path);
    else if (!directory.isDirectory() || !directory.canRead())
      Log.d("FileBrowser", "Error reading directory " + path);
    else {
      File[] files = directory.listFiles();
      FileEntry[] sortedFiles = new FileEntry[files.length];
      for (int i = 0; i < files.length; ++i)
        sortedFiles[i] = new FileEntry(files[i]);
      Arrays.sort(sortedFiles);
      
      for (int i = 0; i < files.length; ++i) {
        // Takes the text after the last dot. A name with no dot yields the whole upper-cased path,
        // which matches nothing. The ".thumbcache" folder yields "THUMBCACHE" and is skipped.
        final String ext = sortedFiles[i].file.toString().
                           substring(sortedFiles[i].file.toString().lastIndexOf('.') + 1).toUpperCase();
        for (int j = 0; j < extensions.length; ++j) {
          if (ext.equals(extensions[j].toUpperCase())) {
            // The date label comes from the file's modification time formatted with dateFormat
            // ("MMM d").
            MediaItem item = new MediaItem(sortedFiles[i].file.toString(), 0,
                                           dateFormat.format(new Date(sortedFiles[i].file.lastModified())), null);
            if (ext.equals("MP4"))
              item.size = -1;
            results.add(item);
          }
        }
      }
    }
    
    return results;
  }
  
  /**
   * Derives the cell, thumbnail and label sizes for four columns from the root view's size, then
   * stores the label text size and overlay height.
   */
  private void updateLayoutSizes(int orientation) {
    int w = 0;
    int h = 0;
    
    viewWidth = rootView.getWidth();
    viewHeight = rootView.getHeight();
    w = viewWidth;
    h = viewHeight;

    // Swap the dimensions if they don't match the reported orientation.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE && w < h ||
        orientation == Configuration.ORIENTATION_PORTRAIT && h < w) {
      w = viewHeight;
      h = viewWidth;      
    }
    
    // For example, w=1080 gives itemWidth 270, itemHeight 202, labelHeight 40, a 270x242 cell, a
    // 237x202 thumbnail (270 - 33) and a top padding of (270-237)/2 = 16.
    int itemWidth = (int)Math.floor((float)w / 4.0f);
    int itemHeight = (int)Math.floor((float)itemWidth / 1.3333);
    int labelHeight = itemHeight / 5;
    cellParams.width = itemWidth;
    cellParams.height = itemHeight + labelHeight;
    thumbParams.width = itemWidth - (int)((float)itemWidth * 0.125f);
    thumbParams.height = (int)((float)itemWidth / 1.33330f);    
    thumbPadding[0] = 0;
    thumbPadding[1] = (itemWidth - thumbParams.width) / 2;
    thumbPadding[2] = 0;
    thumbPadding[3] = 0;
    labelParams.width = thumbParams.width;
    labelParams.height = labelHeight;
    
    // Set a more reasonable label size.
    if (w > h)
      labelTextSize = 11.0f;
    else
      labelTextSize = 7.26f;

    // Set an overlay height relative to the phone display.
    if (w > h)
      overlayHeight = (int)(h * 0.118f);
    else
      overlayHeight = (int)(w * 0.118f);
  }
  
  private void shareFile(final String srcPath) {
    final String ext = srcPath.substring(srcPath.lastIndexOf('.') + 1).toUpperCase();
    Uri streamUri = Uri.parse("file://" + srcPath);
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "I shot this with VHS Camcorder!");
    shareIntent.putExtra(Intent.EXTRA_TEXT, "");
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent.setType(ext.equals("MP4") ? "video/*" : "image/*");
    startActivity(Intent.createChooser(shareIntent, getString(R.string.fbrowser_share)));        
  }
  
  /**
   * Confirms and performs deletion of one file. With a thumbnail, the dialog shows a 72dp icon
   * next to the text. Without one, it shows a plain message. Nothing happens if the file no longer
   * exists.
   */
  private void confirmDelete(final String filePath,
                             final Bitmap thumbBmp) {
    final File file = new File(filePath);
    final String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
    AlertDialog.Builder builder;    
    
    if (file == null)
      return;

    if (context != null) {
      if (!file.exists())
        return;
      
      builder = new AlertDialog.Builder(context);
      builder.setTitle(getString(R.string.fbrowser_delConfirmTitle));
      
      if (thumbBmp != null) {        
        final LinearLayout outerLayout = new LinearLayout(context);
        final TextView descView = new TextView(context);
        final ImageView iconView = new ImageView(context);
        outerLayout.setOrientation(LinearLayout.HORIZONTAL);                
        outerLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // From API level 21 on, the left padding is scaled by display density.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
          outerLayout.setPadding(16, 16, 0, 16);
        else {
          // 24dp is converted to pixels with the display density. The top and bottom stay at 16
          // raw pixels.
          outerLayout.setPadding((int)(24 * getResources().getDisplayMetrics().density),
                                 16, 0, 16);
        }
        descView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.MATCH_PARENT));
        descView.setText(getString(R.string.fbrowser_delConfirmBody, filename));
        descView.setTextSize(14);
        descView.setGravity(Gravity.CENTER);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Only dims[1] is used. For example, density 2.0 makes a 144x144 pixel icon.
        final int [] dims = {0, (int)(72 * metrics.density)};
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dims[1], dims[1]));
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageBitmap(thumbBmp);
        outerLayout.addView(iconView);
        outerLayout.addView(descView);
        builder.setView(outerLayout);
      }
      else
        builder.setMessage(getString(R.string.fbrowser_delConfirmBody, filename));
      
      // The negative button carries the delete action and is labeled with the okay string.
      builder.setNegativeButton(R.string.common_okay, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // On failure, a toast names the file. The list is still refreshed below.
          if (!file.delete())
            Toast.makeText(FileBrowser.this,
                           getString(R.string.fbrowser_delError, file.getPath().
                                                                 substring(file.getPath().lastIndexOf('/') + 1)),
                           Toast.LENGTH_SHORT).show();
          else {                                       
            // Notify the system of the file change.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // Delete the thumbnail.
            String tmpThumbPath = thumbCacheDir + "/" + filename.substring(0, filename.length() - 4) +
                                  ".JPG";
            File thumbFile = new File(tmpThumbPath);
            if (thumbFile != null)
              thumbFile.delete();
            
            // Close the preview window, if open.
            if (preview != null)
              preview.close();
            preview = null;
          }
          // Runs after both success and failure so the grid matches the folder.
          refreshList();
        }
      });
      
      builder.setPositiveButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Do nothing.
        }
      });
      
      builder.create().show();
    }    
  }
  
  // Pass the filename of the file we're acting on.
  private void toggleActionOverlay(final String path,
                                   final boolean close) {
    // Works as a toggle. If an overlay exists, it is removed and the method returns whatever close
    // says. Otherwise, close=true does nothing. path is only dereferenced when a new overlay is
    // built.
    ViewGroup existingOverlay = (ViewGroup)findViewById(overlayId);
    ImageView iconView;
    int [] dims = {0, 0};
    
    if (existingOverlay != null) {
      ((ViewGroup)existingOverlay.getParent()).removeView(existingOverlay);
      return;
    }
    else if (close)
      return;
    
    // Decides whether the duplicate button is added, and is used again by the delete click to pick
    // how the thumbnail is made.
    final String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
          
    LinearLayout overlayLayout = new LinearLayout(context);
    LinearLayout.LayoutParams llayoutParams =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    overlayHeight);
    overlayLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    overlayLayout.setBackgroundColor(0xcc000000);
    llayoutParams.gravity = Gravity.TOP;
    overlayLayout.setId(overlayId);
    
    LinearLayout shareLayout = new LinearLayout(context);
    LinearLayout dupLayout = new LinearLayout(context);
    LinearLayout delLayout = new LinearLayout(context);
    LinearLayout.LayoutParams buttonParams =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonParams.gravity = Gravity.CENTER;
    // Equal weights split the overlay width evenly among the two or three buttons.
    buttonParams.weight = 1.0f;
    shareLayout.setLayoutParams(buttonParams);
    dupLayout.setLayoutParams(buttonParams);
    delLayout.setLayoutParams(buttonParams);
    shareLayout.setGravity(Gravity.CENTER);
    dupLayout.setGravity(Gravity.CENTER);
    delLayout.setGravity(Gravity.CENTER);
    overlayLayout.addView(shareLayout);
    // Only videos get the duplicate button, which hands the file back to the caller.
    if (ext.equals("MP4"))
      overlayLayout.addView(dupLayout);
    overlayLayout.addView(delLayout);
            
    iconView = new ImageView(context);
    // The share, duplicate and trash icons are 70%, 100% and 65% of overlayHeight tall.
    dims[1] = (int)(overlayHeight * 0.70f);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dims[1]));
    iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.share2_512));
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        shareFile(path);
      }
    });
    shareLayout.addView(iconView);
            
    iconView = new ImageView(context);
    dims[1] = (int)(overlayHeight * 1.00f);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dims[1]));
    iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dup_512));
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Closes the preview, returns the bare path parsed as a Uri in EXTRA_STREAM with
        // RESULT_OK, and ends the activity.
        if (preview != null) {
          preview.close();
          preview = null;
        }
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        setResult(Activity.RESULT_OK, intent);
        finish();        
      }
    });
    dupLayout.addView(iconView);            
    
    iconView = new ImageView(context);
    dims[1] = (int)(overlayHeight * 0.65f);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dims[1]));
    iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.trash_512));
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Builds a fresh thumbnail for the dialog. Extraction errors leave it null, so the dialog
        // shows plain text.
        Bitmap thumb = null;
        if (ext.equals("MP4")) {
          try {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
          } catch (Exception e) {
            thumb = null;
          }
        }
        else if (ext.equals("JPG")) {
          thumb = BitmapFactory.decodeFile(path);
        }
        confirmDelete(path, thumb);
      }
    });
    delLayout.addView(iconView);            
            
    // Added on top of the existing content and pinned to the top by the gravity set above.
    addContentView(overlayLayout, llayoutParams);
  }
  
  /**
   * Does nothing until onCreate has found the grid. Otherwise it shows the spinner, scans on a new
   * thread, and updates the grid and count label back on the main thread.
   */
  private void refreshList() {    
    if (grid == null)
      return;
    
    handler.post(new Runnable() {
      @Override
      public void run() {
        progressDialog.show();
      }
    });
    new Thread(new Runnable() {
      public void run() {
        ArrayList<MediaItem> scanned = scanMedia(rootPath, SUPPORTED_EXTENSIONS);
        // Add the placeholder "import video" item before the list is published, so the grid
        // never reads it without.
        scanned.add(0, null);
        // The list is swapped as a whole from the worker thread. The grid only redraws after the
        // post below.
        items = scanned;
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Rebuilds the visible cells from the new list.
            grid.invalidateViews();            
            if (items == null)
              countLabel.setText("Couldn't access storage media!");
            else {
              // The count leaves out the placeholder. For example, size 4 shows the item string
              // with 3, and size 1 shows the no-videos string.
              countLabel.setText(items.size() > 1 ? getString(R.string.fbrowser_numItems,
                                                              items.size() - 1) :
                                                    getString(R.string.fbrowser_noVideos));
              progressDialog.dismiss();
            }              
          }
        });
      }
    }).start();
  }
  
  /**
   * Adds a bottom bar with the long-press hint and an OK button. It is skipped after OK was
   * pressed in this session or once the stored flag, which defaults to true, is false.
   */
  private void showTutorial() {
    if (tutorialDismissed)
      return;
    if (!prefs.getBoolean("filebrowser_tutorial", true))
      return;
    
    final FrameLayout tutLayout = new FrameLayout(context);
    FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlayHeight);
    tutLayout.setBackgroundColor(0xdd323232);
    flayoutParams.gravity = Gravity.BOTTOM;
        
    TextView textView = new TextView(context);
    textView.setText(getString(R.string.fbrowser_longPressDelete));
    textView.setTextColor(0xffffffff);
    textView.setTextSize(14);
    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    textView.setPadding(38, 0, 0, 0);
    tutLayout.addView(textView);
                
    textView = new TextView(context);
    textView.setText(getString(R.string.common_okay));
    textView.setTextSize(16);
    textView.setTypeface(null, Typeface.BOLD);
    textView.setTextColor(0xff00aaff);
    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    textView.setPadding(0, 0, 38, 0);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        tutorialDismissed = true;
        ((ViewGroup)v.getParent().getParent()).removeView((View)v.getParent());
        // Remember that the tutorial has been seen.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filebrowser_tutorial", false);
        // commit writes synchronously, so the flag is stored before the click handler returns.
        editor.commit();
      }
    });
    tutLayout.addView(textView);
                
    addContentView(tutLayout, flayoutParams);
  }
  
  /**
   * Opens the system document picker for local videos. Request code 69 is the one onActivityResult
   * handles.
   */
  private void pickVideo() {
    Intent intent;
    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("video/*");
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    startActivityForResult(intent, 69);
  }
  
  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    final File file;
    // A picked document is returned to the caller as the original Uri in EXTRA_STREAM, and the
    // activity finishes. A cancel or a null Uri leaves it open.
    switch (requestCode) {
      case 69:
        if (resultCode == RESULT_OK) {
          Uri targetUri = null;
          
          targetUri = data.getData();
          if (targetUri == null)
            return;
          file = new File(targetUri.getPath());
          if (file == null)
            return;
          else {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(Intent.EXTRA_STREAM, targetUri);
            setResult(RESULT_OK, resultIntent);
            finish();
          }
        }
        break;
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The orientation is read first and passed to updateLayoutSizes, so the dimension swap can
    // correct a view size that has not caught up yet.
    int orientation = newConfig.orientation;
    super.onConfigurationChanged(newConfig);
    // Without a folder extra onCreate returned before rootView, and there is no grid to lay out.
    if (rootView == null)
      return;
    rootView.invalidate();
    updateLayoutSizes(orientation);
    grid.invalidateViews();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);    
    String srcBaseDir = null;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.file_browser);
    
    srcBaseDir = getIntent().getStringExtra(Intent.EXTRA_TEXT);    
    if (srcBaseDir == null) {
      srcBaseDir = getIntent().getStringExtra(Intent.EXTRA_STREAM);
      if (srcBaseDir == null)
        return;
    }
    rootPath = srcBaseDir;
    // The cache lives inside the scanned folder.
    thumbCacheDir = srcBaseDir + "/.thumbcache";
    File dirTest = new File(thumbCacheDir);
    if (!dirTest.exists()) {
      try {
        // Only a SecurityException is logged here.
        dirTest.mkdir();
      } catch (SecurityException e) {
        Log.d("FileBrowser", "Couldn't create thumbnail cache directory");
      }
    }
    
    // Bound to the main looper so the worker in refreshList can post UI updates.
    handler = new Handler(Looper.getMainLooper());
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    dateFormat = new SimpleDateFormat("MMM d");
    overlayId = View.generateViewId();
    
    grid = (GridView)findViewById(R.id.grid);
    // Starting sizes only. updateLayoutSizes overwrites them before the adapter is attached.
    cellParams = new AbsListView.LayoutParams(336, 304);
    thumbParams = new LinearLayout.LayoutParams(336, 256);
    labelParams = new LinearLayout.LayoutParams(336, 256);
    countLabel = (TextView)findViewById(R.id.numItems);
    // Not cancelable, so it stays up until refreshList dismisses it.
    progressDialog = new ProgressDialog(context, R.style.progSpin);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    videoView = new VideoView(context);
    imageView = new ImageView(context);
    fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // The false argument leaves out the fast-forward and rewind buttons.
    mediaController = new PlaybackController(context, false);

    if (grid == null) {
      Log.d("FileBrowser", "Error! grid was null!");
      return;
    }
    countLabel.setText(getString(R.string.fbrowser_loading));
    grid.setBackgroundColor(Color.BLACK);  
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (items == null)
          return;
        
        // Item zero is always the "import" placeholder, which launches into OpenDocument.
        if (position == 0) {
          pickVideo();
          return;
        }
        
        // Any other position is a real file, opened full-screen.
        final String path = items.get(position).path;
        
        // A new layout for each tap. showMedia attaches it to the content view and records it in
        // preview.
        final PreviewLayout previewLayout = new PreviewLayout(context);
        previewLayout.setSelectedIndex(position);
        previewLayout.showMedia(path);
      }
    });
    grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(final AdapterView<?> parent,
                                     final View view,
                                     final int position,
                                     final long id) {        
        // The import placeholder returns false, so its long-press is not consumed.
        if (items.get(position) == null)
          return false;
        
        Bitmap thumbBmp = null;
        String filePath = items.get(position).path;
        ImageView iconView = (ImageView)((LinearLayout)view).getChildAt(0);
        
        // The dialog icon reuses the cell's rendered thumbnail through the drawing cache instead
        // of decoding again.
        if (iconView.getDrawable() != null) {
          iconView.buildDrawingCache();
          thumbBmp = iconView.getDrawingCache();
        }
        
        confirmDelete(filePath, thumbBmp);
      
        return true;
      }
    });
    
    rootView = findViewById(android.R.id.content);
    // Posting waits until the root view has a size. Attaching the adapter here means the first
    // getView already sees the computed cell sizes.
    rootView.post(new Runnable() {
      @Override
      public void run() {
        updateLayoutSizes(Configuration.ORIENTATION_UNDEFINED);
        grid.setAdapter(new ThumbnailAdapter());
        showTutorial();
      }
    });
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && preview != null) {
      preview.close();
      preview = null;
      return true;
    }
    else
      return super.onKeyDown(keyCode, event);
  }
  
  // Full-screen preview of a video (VideoView) or a photo (ImageView).
  private class PreviewLayout extends LinearLayout {
    /**
     * The view currently added to this layout, used by clearContent and close to detach it.
     */
    private View contentView = null;
    /**
     * Stored from the clicked grid position. Nothing shown reads it.
     */
    private int selectedIndex;
    private float startX = 0.0f;
    private float startY = 0.0f;
    
    public PreviewLayout(Context ctx) {
      super(ctx);
    }
    
    /**
     * Fills the layout with the shared VideoView or ImageView for path, clearing old content and
     * listeners first. It attaches itself as full-screen content the first time.
     */
    private void showMedia(final String path) {
      final String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
      final Uri streamUri = Uri.parse("file://" + path);

      // The same fullParams object sizes both this layout and the video view.
      fullParams.gravity = Gravity.CENTER;
      setGravity(Gravity.CENTER);
      setOrientation(LinearLayout.VERTICAL);
      setBackgroundColor(Color.BLACK);
      // In case it's reused.
      clearContent();
      setOnClickListener(null);
      setOnTouchListener(null);
      setOnLongClickListener(null);
      
      if (extension.equals("MP4")) {
        videoView.setVideoURI(streamUri);
        videoView.setLayoutParams(fullParams);
        // When the video is ready, it starts playing, shows the controls, and opens the action
        // overlay for this file.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.start();
            mediaController.show();
            toggleActionOverlay(path, false);
          }
        });
        
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        
        addView(videoView);
        contentView = videoView;
      }
      else {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        imageView.setBackgroundColor(Color.BLACK);
        
        addView(imageView);
        contentView = imageView;
      }
      
      // A tap toggles the action overlay and, for videos, the playback controls.
      setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          // Only ACTION_DOWN acts. Every touch is consumed, so the grid underneath gets none.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleActionOverlay(path, false);
            if (extension.equals("MP4"))
              mediaController.toggleControls();
          }
          
          return true;
        }        
      });
      
      // Attaches itself only once and becomes the preview that the back key and delete act on.
      if (getParent() == null) {
        addContentView(this, fullParams);        
        preview = this;
      }
    }
    
    private void clearContent() {
      if (contentView != null) {
        removeView(contentView);
        contentView = null;
      }
    }
    
    /**
     * Removes any action overlay, stops and detaches the video and its controller if it is one,
     * then removes itself from its parent.
     */
    public void close() {
      toggleActionOverlay(null, true);      
      // Exact class equality, so only a plain VideoView takes the stop path, which covers the
      // shared videoView.
      if (contentView.getClass().equals(VideoView.class)) {
        ((VideoView)contentView).stopPlayback();
        ((VideoView)contentView).suspend();
        mediaController.dismiss();
        ((VideoView)contentView).setMediaController(null);
      }      
      clearContent();
      ((ViewGroup)getParent()).removeView(this);
    }
    
    public void setSelectedIndex(int i) {
      selectedIndex = i;
    }
  }
  
  // Override some of the default MediaController behavior
  // so that the playback controls can be toggled for a full-screen feel.
  private class PlaybackController extends MediaController {
    /**
     * True while the user has hidden the controls with a tap. While false, hide() keeps them on
     * screen.
     */
    private boolean controlsToggled = false;
    
    public PlaybackController(Context ctx, boolean showButtons) {
      super(ctx, showButtons);
    }
    
    /**
     * Each call flips between hidden and shown. The first call after showing hides them.
     */
    public void toggleControls() {
      if (!controlsToggled) {
        controlsToggled = true;
        hide();
        return;
      }
      controlsToggled = false;
      show();
    }
    
    /**
     * super.hide bypasses the override below, so the controls really close. The flag is reset for
     * the next preview.
     */
    public void dismiss() {
      super.hide();
      setAnchorView(null);
      controlsToggled = false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      // Back pressed while the controller window has focus closes the preview, as onKeyDown does.
      // The key is consumed either way.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        // Trigger the back button.
        if (preview != null) {
          preview.close();
          preview = null;
        }
        return true;
      }
      else
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void hide() {
      if (!controlsToggled)
        show();
      else
        super.hide();
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    if (retriever != null) {
      try {
        retriever.release();
      } catch (IOException e) {
        Log.d("FileBrowser", "Error releasing retriever: " + e.getMessage());
      }
      retriever = null;
    }
  }
  
  @Override
  protected void onResume() {
    // A new retriever is made before the rescan, so duration lookups work. The list is rescanned
    // on every resume.
    super.onResume();
    retriever = new MediaMetadataRetriever();
    refreshList();
  }
}
