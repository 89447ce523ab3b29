/*
 * Feeds the file browser's grid, where each row is a vertical LinearLayout holding a thumbnail
 * ImageView above a one-line label, built once and then reused. getView reads the ClipEntry at a
 * position from browser.items, and a null entry stands for the import tile. MP4 clips get a
 * thumbnail from a JPG kept in the external cache directory, or made by
 * FileBrowser.createThumbnail, plus a label with the clip's mm:ss length read through
 * browser.retriever. JPG entries decode the file itself. Layout parameters, padding and text size
 * all come from the shared FileBrowser.
 */
package app.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.FileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final public class ClipListAdapter extends BaseAdapter {

    final public FileBrowser browser;

    public ClipListAdapter(
         final FileBrowser browser_
    ) {
        super();

        browser = browser_;
    }

    // Returns the number of clips in the list.
    @Override
    final public int getCount() {
        ArrayList x;
        // A null items list counts as empty, so the grid shows no rows instead of failing.
        return ( x = browser.items ) != null ? x.size() : 0;
    }

    // stubbed getItem
    @Override
    final public Object getItem( int position) {
        return null;
    }

    // stubbed getItemID
    @Override
    final public long getItemId( int position) {
        // Ids are the position offset by 100, e.g. position 3 gives 103, so they follow position
        // rather than the clip.
        return (long) (position + 100);
    }

    // Returns the view for the clip at the given position.
    @Override
    final public View getView(
            final int position,
            final View convertView,
            final ViewGroup parent
    ) {
        final FileBrowser
                activity = browser.activity;

        final LinearLayout
                thumb;

        final ImageView
                image;

        final TextView
                label;

        String path;
        String ext;
        // Children are added image first and label second; the reuse branch reads them back by
        // those indexes, so the two orders must stay in step.
        if ( convertView == null) { // New row - add views.

            thumb = new LinearLayout( activity );

            thumb.setLayoutParams( browser.itemLayoutParams );

            thumb.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
            thumb.setOrientation( LinearLayout.VERTICAL );

            thumb.setBackgroundColor( 0 );

            thumb.setPadding( 0, 0, 0, 0 );

            image = new ImageView( activity );

            image.setLayoutParams(
                    browser.thumbLayoutParams
            );

            image.setScaleType( ImageView.ScaleType.FIT_CENTER );

            final int[]
                    pad = browser.gridPadding;

            image.setPadding( pad[ 0 ], pad[ 1 ], pad[ 2 ], pad[ 3 ] );

            label = new TextView(activity);

            label.setGravity( Gravity.CENTER );

            label.setPadding( 0, 0, 0, 0 );

            label.setBackgroundColor(  0xFF000000  );
            label.setTextColor( 0xFFE5E5E5 );
            label.setTypeface(null, Typeface.BOLD);
            label.setMaxLines(1);

            label.setLayoutParams( browser.labelLayoutParams );
            label.setTextSize( browser.textSize );

            thumb.addView(image);
            thumb.addView(label);
        }

        else { // Existing row - reset views.
            thumb = (LinearLayout) convertView;
            image = (ImageView) thumb.getChildAt(0);
            label = (TextView) thumb.getChildAt(1);

            // A recycled row gets the browser's current sizes reapplied, and its old bitmap is
            // cleared before the new clip's image is chosen below.
            thumb.setLayoutParams( browser.itemLayoutParams );
            image.setLayoutParams( browser.thumbLayoutParams );
            label.setLayoutParams( browser.labelLayoutParams );
            label.setTextSize( browser.textSize );
            thumb.setBackgroundColor(0);
            image.setImageBitmap(null);
        }

        Bitmap
                bitmap = null;

        // A null entry is the import tile: it gets the import text, an empty extension so neither
        // the MP4 nor the JPG branch runs, and a null path.
        if ( browser.items.get(position) != null ) {
            path = ( (ClipEntry) browser.items.get(position) ).path;
            final int
                    dotIndex = path.lastIndexOf('.');
            // The extension is the upper-cased text after the last dot, e.g. clip01.mp4 gives MP4,
            // so the checks below ignore case.
            ext = path.substring(dotIndex + 1).toUpperCase();
        }
         else {
            final String[] labels = FileBrowser.supportedExtensions;

            label.setText( browser.getString( R.string.CLIP_VIEWER_IMPORT_VIDEO ) );

            ext = "";
            path = null;
        }


        if (ext.equals("MP4")) {
            final int
                    slashIndex = path.lastIndexOf('/');
            String
                clipName = path.substring(slashIndex + 1);
            // The cache name swaps the last four characters, the dot and three letters that the
            // MP4 check guarantees, for .JPG, e.g. a/b/clip01.mp4 becomes clip01.JPG.
            clipName = clipName.substring( 0, clipName.length() - 4 ) + ".JPG";

            final File
                    cacheDir = browser.getExternalCacheDir(),
                    cached = new File(cacheDir, clipName);

            // A cached file that fails to decode is rebuilt through createThumbnail, the same call
            // used when no cached file exists.
            if (cached.exists()) {
                bitmap = BitmapFactory.decodeFile( cached.getAbsolutePath() );
                if (bitmap == null) {
                    final String filePath = cached.getAbsolutePath();
                    bitmap = FileBrowser.createThumbnail( browser, cached, path );
                }
            }

            else { // create the thumbnail
                bitmap = FileBrowser.createThumbnail( browser, cached, path );
            }

            String
                   duration = null;

            // Duration is read only when a thumbnail was obtained; without one, or when the
            // retriever is missing, the source can't be set or no duration comes back, the label
            // shows BAD FILE.
            if ( bitmap != null ) {
                final Uri src = Uri.parse( (( ClipEntry) browser.items.get( position) )
                        .path);

                final MediaMetadataRetriever
                        retriever = browser.retriever;

                if ( retriever != null && src != null ) {
                    boolean sourceSet = true;

                    // A RuntimeException from setDataSource is caught and only clears sourceSet,
                    // so one unreadable clip does not abort building the grid.
                    try {
                        retriever.setDataSource( activity, src );
                    }
                    catch ( final IllegalArgumentException exc ) {
                        final String
                                message = exc.getMessage();
                        sourceSet = false;
                    }
                    catch ( final SecurityException exc ) {
                        final String
                                message = exc.getMessage();
                        sourceSet = false;
                    }

                    catch ( final RuntimeException exc ) {
                        final String
                                message = exc.getMessage();
                        sourceSet = false;
                    }

                    // without a data source there is no duration to read
                    if ( sourceSet ) {
                        String
                            durationMetadata = null;

                        try {
                            // The retriever belongs to the browser and is shared, so each row sets
                            // its own source just before reading.
                            durationMetadata = browser.retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
                        }

                        catch ( final IllegalStateException error ) {
                            Log.e( "FileBrowser", "Error grabbing metadata: " + error );
                        }

                        if ( durationMetadata != null && durationMetadata.length() > 0 ) {
                            final long
                                    durationInMs = Long.parseLong( durationMetadata );

                            final TimeUnit
                                    timeUnit = TimeUnit.MILLISECONDS;

                            // The metadata value is milliseconds; seconds wrap at 60 but minutes
                            // do not, e.g. 125000 ms gives 02:05 and 3725000 ms gives 62:05.
                            final long
                                    durationInSeconds = timeUnit.toSeconds( durationInMs ) % 60;

                            final long
                                    durationInMinutes = timeUnit.toMinutes( durationInMs );

                            // Locale.US keeps the zero-padded digits the same whatever the device
                            // locale.
                            duration = String.format(
                                    Locale.US,
                                    "%02d:%02d",
                                    durationInMinutes,
                                    durationInSeconds
                            );
                        }
                    }
                }
            }

            if ( duration == null ) {
                duration = "BAD FILE";
            }

            label.setText(
                    "[MP4]" + "  " + ((ClipEntry) browser.items.get(position)).label + "  " + "[" + duration + "]"
            );
        }

        else if ( ext.equals( "JPG" ) ) {
            bitmap = BitmapFactory.decodeFile( path );
                    // null if the file can't be decoded, handled below
            label.setText( "[JPG]" + "  " + ((ClipEntry) browser.items.get(position)) .label );
        }

        // With no bitmap, position 0 shows the import drawable and any other position shows the x
        // drawable; this covers the null import entry, which never sets a bitmap, as well as clips
        // whose thumbnail failed.
        if ( bitmap != null ) {
            image.setImageBitmap( bitmap );
        }

        else if ( position == 0 ) {
            image.setImageResource( R.drawable.vimport );
        }

        else {
            image.setImageResource( R.drawable.x );
        }

        return thumb;
    }
}
