package app.browser;

import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.FileBrowser;

/**
 * Full-screen viewer for one clip. Its only child is the shown image or VideoView. The header bar
 * with the action buttons goes into the browser's content frame, not into this view.
 */
final public class ClipMenuView extends LinearLayout {

    final public FileBrowser browser;

    public String path;
    public String extension;

    /**
     * Tears the viewer down: hides the header bar, stops any video, drops the child, leaves the
     * content frame and clears viewerOpen.
     */
    final public void dismiss() {

        // Passing true only removes an existing bar and never builds one, so the null path is
        // never read.
        showOverlay( null, true ); // hide the header bar

        View mv;
        if( ( mv = getChildAt( 0 ) ) != null ) {

             // Playback is stopped and the shared controller released (anchor cleared) before the
             // view is removed, so the controller is not left anchored to a detached view.
             if( mv.getClass().equals( VideoView.class ) ){

                  final VideoView vv = (VideoView) mv;

                  vv.stopPlayback(); vv.suspend();
                  browser.adapter.release();
                  vv.setMediaController( null );
             }

             this.removeView( mv );
        }

        // This view must still have a ViewGroup parent here, or the cast or dereference throws.
        final String LOG_TAG = (String) ((ViewGroup)this.getParent()).getTag();

        ((ViewGroup)browser.contentView).removeView( this );

        browser.videoView.getParent();

        browser.viewerOpen = false;
    }

    /**
     * Toggles the header bar. If one exists it is removed. Otherwise one is built for the given
     * path, unless close asks only for removal.
     */
    final public void showOverlay(
         final String path
        ,final boolean close
    ) {
        final FileBrowser
         activity = browser.activity
        ;

        // find existing header bar
        View existing = browser.contentView.findViewById( browser.viewId );

        // if existing header bar exists
        if( existing != null ) {

           ((ViewGroup) (existing.getParent() )).removeView( existing );
        }

        else {

           if( close ) { // only removing the bar was asked for
               return;
           }

           // derive filename extension
           final String ext = path.substring( path.lastIndexOf('.') + 1 ).toUpperCase();

            // header bar div
           final LinearLayout
            kb = new LinearLayout( activity )
           ;

           final LayoutParams
            k1 = new LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, browser.textMargin )
           ;

           // 0xCC000000 is ARGB black at about 80% opacity (0xCC = 204 of 255).
           kb.setGravity( Gravity.CENTER_HORIZONTAL ); kb.setBackgroundColor( 0xCC000000 );

           // frame gravity
           k1.gravity = Gravity.TOP;

           // showOverlay finds this id again to remove the bar on the next toggle.
           kb.setId( browser.viewId );

           //create 3 btns -
           final LinearLayout
             b1 = new LinearLayout( activity )
            ,b2 = new LinearLayout( activity )
            ,b3 = new LinearLayout( activity )
            ;

           final LayoutParams
            b = new LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT )
           ;

           // layout gravity within linear layout kb
           b.gravity = Gravity.CENTER;

           // use WEIGHT property to spread the buttons evenly over all space
           b.weight = 1f;

           // All three containers share one params object with weight 1, so the buttons that are
           // added split the width evenly: thirds for MP4, halves otherwise.
           b1.setLayoutParams(b); b2.setLayoutParams(b); b3.setLayoutParams(b);

           // set gravity of all three guys
           b1.setGravity(Gravity.CENTER); b2.setGravity(Gravity.CENTER); b3.setGravity(Gravity.CENTER);

           //add b1, etc to kb
           kb.addView(b1);

           // The middle container is only added for MP4. For other types its image is still built
           // but never shown.
           if( ext.equals("MP4") ) {
               final String[] labels = FileBrowser.supportedExtensions;
               kb.addView( b2 );
           }

           kb.addView(b3);

           final ImageView
                       kb_img_1 = new ImageView( activity )
                ,kb_img_2 = new ImageView( activity )
                ,kb_img_3 = new ImageView( activity )
           ;

           // Heights are fractions of textMargin, truncated to int. For example, 100 gives 70, 100
           // and 65 px.
           kb_img_1.setLayoutParams( new LayoutParams(
                 ViewGroup.LayoutParams.WRAP_CONTENT
                ,(int) ( browser.textMargin * 0.7f )
           ) );

           kb_img_2.setLayoutParams( new LayoutParams(
                 ViewGroup.LayoutParams.WRAP_CONTENT
                ,(int) ( browser.textMargin * 1.0f )
           ) );

           kb_img_3.setLayoutParams( new LayoutParams(
                 ViewGroup.LayoutParams.WRAP_CONTENT
                ,(int) ( browser.textMargin * 0.65f )
           ) );

           // set scaling for parent container
           kb_img_1.setScaleType(ImageView.ScaleType.FIT_CENTER);
           kb_img_2.setScaleType(ImageView.ScaleType.FIT_CENTER);
           kb_img_3.setScaleType(ImageView.ScaleType.FIT_CENTER);

           //setImageBitmap
           kb_img_1.setImageBitmap( BitmapFactory.decodeResource(getResources(), R.drawable.share2_512));
           kb_img_2.setImageBitmap( BitmapFactory.decodeResource(getResources(), R.drawable.dup_512));
           kb_img_3.setImageBitmap( BitmapFactory.decodeResource(getResources(), R.drawable.trash_512));

           kb_img_1.setOnClickListener( new FileActionListener(
                this,
                path,
                0
           ));

           kb_img_2.setOnClickListener( new FileActionListener(
                this,
                path,
                1
           ));

           kb_img_3.setOnClickListener( new ThumbnailClickListener(
                this,
                ext,
                path
           ));

           // add the buttons to their containers
           b1.addView(kb_img_1);

           b2.addView(kb_img_2);

           b3.addView(kb_img_3);

           ((ViewGroup) browser.contentView).addView(kb, k1);
       }
   }

   /**
    * Shows or removes the header bar and, for MP4, flips the controller's pinned state. path and
    * extension must be set first, and extension must not be null.
    */
   final public void toggleController() {

      showOverlay( path, false );

      if( extension.equals("MP4") ) { // toggle the controller while viewing an mp4 video

         ClipMediaController mc;
         if ((mc = browser.adapter) != null){

            if (!mc.pinned) {
               // pinned must be set before hide(), because the override only really hides while
               // pinned. Unpinning and then calling show() keeps it visible.
               mc.pinned = true;
               mc.hide();

            } else {
               mc.pinned = false;
               mc.show();
            }
         }
      }
   }

   // a click toggles the header bar and the media controller
   @Override
   final public boolean performClick() {

      // The super call still fires any click listener and accessibility event. Returning true
      // marks the click handled.
      super.performClick();

      toggleController();

      return true;
   }

   public ClipMenuView(
     final FileBrowser browser_
    ,final FileBrowser fb_activity
   ) {
       super( fb_activity );

       browser = browser_;

       // Both stay null until the caller sets them for the clip being shown.
       this.path = null;
       this.extension = null;
   }

}
