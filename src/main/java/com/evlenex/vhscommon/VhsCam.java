/*
 * Runs the camcorder's main screen. onCreate sets up the window, a centred splash image, a
 * progress spinner and the tutorial image stack, and counts launches. onResume walks the storage,
 * camera and audio permissions, picks a DCIM output folder, then builds the preview surface,
 * shutter sound and control buttons. onPause removes the preview and sound again, so the next
 * resume rebuilds them. Results from the file browser or the system document picker are stored in
 * inputUri, which the next onResume hands to the new preview and then clears; gamepad keys and
 * joystick motion are turned into zoom, recording, titler and drag calls on the preview.
 */
package com.evlenex.vhscommon;

import app.camera.AnimationState;
import app.camera.DialogClickListener;
import app.camera.PermissionDialogHelper;
import app.camera.ViewClickListener;
import app.browser.ControlLongClickListener;
import app.browser.ControlTouchListener;
import app.browser.DialogButtonListener;
import app.browser.PlayLongClickListener;
import app.browser.TransportUploader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.PostedAction;

import com.evlenex.vhscamcorder.R;

import java.io.File;

import app.compat.PermissionCompat;
import app.view.WindowInsetsHelper;

public class VhsCam extends Activity {
   /**
    * A string resource ID, not a folder name; onResume resolves it with getString and appends it
    * to dcimDir to build the output folder path.
    */
   public final static int mp4OutputDir=R.string.MP4_OUTPUT_DIR_NAME;

   /**
    * Request codes for startActivityForResult; onActivityResult tells the picker (0x45) from the
    * file browser (0x46) by them, and returns at once for 0x47.
    */
   public final static int activityRequestPickFileDocument=0x45;
   public final static int activityRequestBrowseFile=0x46;
   /**
    * Resolved once when the class loads, so it does not pick up later changes to external storage
    * while the process lives.
    */
   public final static String dcimDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
   /**
    * Set by the constructor, so it refers to the most recently constructed activity; gch
    * dereferences it, so an activity must have been constructed before gch is called.
    */
   public static VhsCam instance=null;
   public static final String TAG="VhsCam";

   public VhsCam(){instance=this;}
   /**
    * Set only by the device scan at the end of onResume; the key and generic-motion handlers pass
    * gamepad input to the default handlers while it is false.
    */
   public boolean gamepadConnected;
   /**
    * Folder that recordings go to, chosen in onResume; the file browser receives it as both its
    * stream and its text extra.
    */
   public String outputPath=null;
   public View videoPane=null;
   public Sview preview=null;
   public int launchCount;
   public float density;
   /**
    * screenSize holds the display in landscape order, longer side first; viewportSize is that
    * width less 80 dp on each side, by the full height, and sizes the preview surface.
    */
   public int[] screenSize,viewportSize;
   /**
    * URI for the preview to open. It is set by onActivityResult or taken from the launch intent in
    * onResume, then cleared once a preview has been built with it.
    */
   public Uri inputUri=null;
   public FrameLayout rootLayout;
   public ImageView splashView=null;
   public AnimationState tutorial = null;
   /**
    * These stay null until the first onResume that builds a preview looks them up;
    * setControlsEnabled and setButtonsEnabled check recordButton to detect that.
    */
   public ImageButton 
      selfieButton,
      menuButton,
      zoomTeleButton,
      zoomWideButton,
      torchButton,
      titlerButton,
      recordButton,
      playButton;
   /**
    * Drawable IDs of the tutorial pages; onCreate builds one ImageView per entry inside the
    * tutorial container.
    */
   public int[] tutorialImages;
   public ProgressDialog progressDialog=null;
   // The record button's shutter sound, made with each preview and released with it
   public MediaPlayer mPlayer;

   public PermissionDialogHelper permissionHelper;

   /**
    * showProgress lets onResume show the spinner dialog and is cleared in onDestroy; wasPaused is
    * reset to false on each resume.
    */
   public boolean wasPaused,showProgress=false;

   /**
    * Reads one axis with its dead zone removed: a negative hist reads the current sample, any
    * other value reads that historical sample. A value whose magnitude is not above the range's
    * flat value gives 0, and so does an axis the device reports no range for on this event's
    * source. For example, with flat 0.1 a reading of 0.08 gives 0 and a reading of -0.5 gives
    * -0.5.
    */
   public static float getJoystickAxis(MotionEvent event,InputDevice device,int axis,int hist){
      float val,
         flat;

      InputDevice.MotionRange range=device.getMotionRange(axis,event.getSource());

      if(range!=null){
         flat=range.getFlat();

         if(hist<0){
            val=event.getAxisValue(axis);
         }
         else{
            val=event.getHistoricalAxisValue(axis,hist);
         }

         if(Math.abs(val)>flat){
            return val;
         }
      }

      return 0;
   }

/**
 * Asks the system document picker for one openable, local-only video. The result goes to the given
 * activity's onActivityResult with request code activityRequestPickFileDocument.
 */
public static void openVideoPicker(Activity activity){
  Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
  i.addCategory(Intent.CATEGORY_OPENABLE);

  i.setType("video/*");

  i.putExtra(Intent.EXTRA_LOCAL_ONLY,true);

  i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  activity.startActivityForResult(i,activityRequestPickFileDocument);
}

   /**
    * Disabling disables all eight buttons and dims them to 0.33 alpha. Enabling restores selfie,
    * menu, both zooms, record and play, and the titler only while the custom_title preference is
    * non-empty. The torch button is left as it is when enabling.
    */
   public final void setControlsEnabled(boolean enabled){
      // recordButton doubles as the sign that the buttons have been looked up; before that, the
      // call does nothing.
      if(getButton(7)==null){return;}

      if(enabled==false){
         selfieButton.setEnabled(false);
         selfieButton.setAlpha(0.33f);

         menuButton.setEnabled(false);
         menuButton.setAlpha(0.33f);

         zoomTeleButton.setEnabled(false);
         zoomTeleButton.setAlpha(0.33f);

         zoomWideButton.setEnabled(false);
         zoomWideButton.setAlpha(0.33f);

         torchButton.setEnabled(false);
         torchButton.setAlpha(0.33f);

         titlerButton.setEnabled(false);
         titlerButton.setAlpha(0.33f);

         recordButton.setEnabled(false);
         recordButton.setAlpha(0.33f);

         playButton.setEnabled(false);
         playButton.setAlpha(0.33f);

         return;
      }

      getButton(0).setEnabled(true);
      getButton(0).setAlpha(1.0f);

      getButton(1).setEnabled(true);
      getButton(1).setAlpha(1.0f);

      getButton(2).setEnabled(true);
      getButton(2).setAlpha(1.0f);

      getButton(3).setEnabled(true);
      getButton(3).setAlpha(1.0f);

      getButton(7).setEnabled(true);
      getButton(7).setAlpha(1.0f);

      getButton(8).setEnabled(true);
      getButton(8).setAlpha(1.0f);

      // Without a preview there is no context to read the preferences from, so the titler is left
      // in whatever state it was.
      if(preview!=null){
         SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(preview.getContext());
         if((prefs!=null) && (prefs.getString("custom_title","").length()>0)){
            getButton(6).setEnabled(true);
            getButton(6).setAlpha(1.0f);
         }
      }
   }

   /**
    * Sets each listed button, given by its getButton index, either enabled at full opacity or
    * disabled at 0.33. Negative entries are skipped, so callers can leave slots unused. Every
    * other entry must be an index that getButton maps (0 to 4, or 6 to 8), because the returned
    * button is used without a null check.
    */
   public final void setButtonsEnabled(int buttons[],boolean enabled){
      if(getButton(7)==null){return;}

      if(buttons==null){return;}

      for(int i=0;i<buttons.length;i++){
         if(buttons[i]<0){continue;}
         getButton(buttons[i]).setEnabled(enabled);

         if(enabled==true){
            getButton(buttons[i]).setAlpha(1.0f);
         }
         else{
            getButton(buttons[i]).setAlpha(0.33f);
         }
      }
   }

   /**
    * Maps the index codes used by setButtonsEnabled to the button fields; 5 and any unlisted value
    * give null.
    */
   public final ImageButton getButton(int b){
      ImageButton rb=null;

      switch(b){
         case 0:return selfieButton;
         case 1:return menuButton;
         case 2:return zoomTeleButton;
         case 3:return zoomWideButton;
         case 4:return torchButton;
         case 6:return titlerButton;
         case 7:return recordButton;
         case 8:return playButton;
      }

      return rb;
   }

   /**
    * Disables the controls before launching the file browser, which receives outputPath to browse;
    * the URI it returns arrives in onActivityResult under activityRequestBrowseFile.
    */
   public final void openFileBrowser(){
      setControlsEnabled(false);

         Intent i=new Intent(this,FileBrowser.class);

         i.putExtra(Intent.EXTRA_STREAM,outputPath);
         i.putExtra(Intent.EXTRA_TEXT,outputPath);
         startActivityForResult(i,activityRequestBrowseFile);
   }

   /**
    * Opens the preferences with no transition and disables the controls meanwhile. preview is used
    * without a null check, so this must only run while a preview exists. When tapOnly is set, the
    * preview's menu is also called; tapOnly is cleared either way.
    */
   public final void openPrefScreen(){
      Intent i=new Intent(this,PrefScreen.class);
      setControlsEnabled(false);

      i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(i);

      if(preview.tapOnly==true){
         preview.menu();
      }
      preview.tapOnly=false;
   }

   /**
    * Turns one joystick sample into a drag on the preview; histPos picks a historical sample, or
    * -1 for the current one. The vertical value comes from AXIS_Y, else AXIS_HAT_Y, else AXIS_RZ,
    * taking the first that is non-zero after the dead zone. The drag point sits at the preview's
    * right edge with y=(1+val)*height; for a 600-pixel-tall preview, val -1 gives 0, 0 gives 600
    * and 0.5 gives 900.
    */
   public final void dispatchJoystickMotion(MotionEvent ev,int histPos){
      float val,
         x=0,y=0;

      InputDevice dev=ev.getDevice();

      val=getJoystickAxis(ev,dev,MotionEvent.AXIS_Y,histPos);

      if(val==0){val=getJoystickAxis(ev,dev,MotionEvent.AXIS_HAT_Y,histPos);}
      if(val==0){val=getJoystickAxis(ev,dev,MotionEvent.AXIS_RZ,histPos);}

      if(preview==null){return;}

      x=1.0f*preview.getWidth();
      y=(1.0f+val)*preview.getHeight();

      preview.rxTouchDrag(x,y);
   }

   /**
    * Clears inputUri first, so a cancelled or empty result leaves nothing for the next onResume to
    * open. A successful browser result also tries to keep read access to the URI across restarts,
    * and ignores any RuntimeException, such as the SecurityException raised when the URI offers no
    * persistable grant. A successful picker result is stored as it is. The preview was removed in
    * onPause, so the onResume that follows builds a new preview with this URI.
    */
   @Override
   public final void onActivityResult(int requestCode,int resultCode,Intent data){
      super.onActivityResult(requestCode,resultCode,data);

      inputUri=null;

      if(data==null){return;}

      switch(requestCode){
         case activityRequestBrowseFile:{
            if(resultCode==RESULT_OK){
               Uri u=data.getData();

               if(u==null){break;}

               try{getContentResolver().takePersistableUriPermission(u,Intent.FLAG_GRANT_READ_URI_PERMISSION);}
               catch(RuntimeException re){}

               inputUri=u;
               return;
            }
         }
         break;

         case activityRequestPickFileDocument:{
            if(resultCode==RESULT_OK){
               Uri u=data.getData();

               if(u==null){break;}

               inputUri=u;
            }
         }
         break;

         case 0x47:
         return;
      }
   }

   /**
    * Shows the content root only in landscape; in portrait the whole UI is hidden rather than laid
    * out again.
    */
   @Override
   public final void onConfigurationChanged(Configuration config){
      super.onConfigurationChanged(config);

      if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
         rootLayout.setVisibility(View.VISIBLE);
      }
      else{
         rootLayout.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Builds the parts that last across pauses; the preview, shutter sound and buttons are left to
    * onResume. The window feature and flags are set before setContentView, because a window
    * feature cannot be requested once content has been added.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState){
      int[] tutImages;
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(
         WindowManager.LayoutParams.FLAG_FULLSCREEN |
         WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
         WindowManager.LayoutParams.FLAG_FULLSCREEN |
         WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );

      Window w=getWindow();
      WindowManager.LayoutParams lp=w.getAttributes();
      // Rotation changes snap into place instead of animating.
      lp.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
      w.setAttributes(lp);

      // When started in the reversed landscape (rotation 270), the orientation is left to follow
      // the sensor between both landscapes.
      if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
         if(getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_270){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
         }
      }

      tutorialImages=new int[]{R.drawable.tutorial_01,R.drawable.tutorial_02};

      //clear last session titler position and scale
      {
         // Clears the titler's saved position and scale so none of them carries over from the last
         // launch; commit writes them synchronously before the UI is built.
         SharedPreferences.Editor prefEditor=PreferenceManager.getDefaultSharedPreferences(this).edit();

         prefEditor.putString("titler_pos","");
         prefEditor.putFloat("titler_scale",-1.0f);

         prefEditor.commit();
      }

      rootLayout=((FrameLayout)findViewById(android.R.id.content));

      screenSize=new int[2];
      viewportSize=new int[2];

      Display display=getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics=new DisplayMetrics();
      display.getMetrics(metrics);
      // scaledDensity includes the user's font scale, and it is the factor used for every dp
      // conversion below.
      density=metrics.scaledDensity;

      screenSize[0]=metrics.widthPixels;
      screenSize[1]=metrics.heightPixels;

      // Swaps the values so index 0 holds the longer side even when the activity is created in
      // portrait; for example, 1080x2400 becomes 2400x1080.
      if(screenSize[0]<screenSize[1]){
         screenSize[0]=metrics.heightPixels;
         screenSize[1]=metrics.widthPixels;
      }

      setContentView(R.layout.main_ui);

      //window insets handling for the root layout
      TransportUploader insetsListener=new TransportUploader(0,this);
      WindowInsetsHelper.setOnApplyWindowInsetsListener(rootLayout,insetsListener);

      // The viewport is the landscape width less an 80 dp strip on each side; at scaledDensity 3.0
      // on a 2400x1080 screen that gives 2400-2*240=1920 by 1080.
      viewportSize[0]=screenSize[0]-(int)(80.0f*density)*2;
      viewportSize[1]=screenSize[1];

      rootLayout.setBackgroundColor(0xff000000);
      rootLayout.post(new PostedAction(6,this));

            {
            // The splash image is scaled to fill the screen height and centred horizontally.
            float MageScale,MageX,MageY,
               factor=2.0f/density,
               imageDim[]=new float[2];

            // A ratio under 1.75 picks the tablet artwork: 2048x1536 gives 1.33 (tablet) and
            // 2400x1080 gives 2.22 (phone).
            float screenRatio=(float)screenSize[0]/screenSize[1];

            Bitmap tsbfm;
            BitmapFactory.Options opt=new BitmapFactory.Options();
            Matrix m;

            // Decoding at the default density gives the artwork's pixel size, which is used only
            // for the dimensions below.
            opt.inTargetDensity=DisplayMetrics.DENSITY_DEFAULT;

            splashView=new ImageView(this);

            if(screenRatio<1.75){
               tsbfm=BitmapFactory.decodeResource(getResources(),R.drawable.launch_tablet,opt);
               splashView.setImageDrawable(getResources().getDrawable(R.drawable.launch_tablet));

               imageDim[0]=tsbfm.getWidth();
               imageDim[1]=tsbfm.getHeight();
            }
            else{
               tsbfm=BitmapFactory.decodeResource(getResources(),R.drawable.launch_phone,opt);
               splashView.setImageDrawable(getResources().getDrawable(R.drawable.launch_phone));

               imageDim[0]=tsbfm.getWidth();
               imageDim[1]=tsbfm.getHeight();
            }

            splashView.setVisibility(View.VISIBLE);

            MageScale=(screenSize[1])/imageDim[1];

            // Since factor is 2/density, MageX is half the unused width times density, and the
            // translation below divides it by density again. Example: screen 2400x1080, image
            // 960x540, density 3: the scale is 2, the scaled width is 1920, MageX is
            // 480/(2/3)=720, and the translation is 240.
            MageX=(screenSize[0]-(imageDim[0]*MageScale))/factor;
            MageY=0.0f;

            m=new Matrix();

            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
               if(getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_270){
                  // In the reversed landscape the splash is turned 180 degrees to match.
                  splashView.setRotation(180.0f);
               }
            }

            // postTranslate followed by preScale gives a matrix that scales first and translates
            // second, so the offset is not scaled itself.
            m.postTranslate(MageX/density,MageY/density);
            m.preScale(MageScale/density,MageScale/density);

            splashView.setScaleType(ImageView.ScaleType.MATRIX);

            splashView.setImageMatrix(m);

            splashView.invalidate();

            addContentView(splashView,new LinearLayout.LayoutParams(
               WindowManager.LayoutParams.MATCH_PARENT,
               WindowManager.LayoutParams.MATCH_PARENT));
         }

      // A spinner dialog that the user cannot dismiss; onResume shows it when showProgress is set
      // and the tutorial is not running.
      progressDialog=new ProgressDialog(this,R.style.progSpin);
      progressDialog.setCancelable(false);

      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

         tutImages=this.tutorialImages;
         AnimationState a;

         // The tutorial state starts stopped with no page; it then gets a main-looper handler, is
         // marked running and gets a full-screen container.
         a=new AnimationState();

         a.index=-1;
         a.running=false;
         a.onFinished=null;
         a.handler=null;
         a.host=this;

            a.handler=new Handler(a.host.getMainLooper());
            a.running=true;
            a.container=new RelativeLayout(a.host);

            a.layoutParams=new RelativeLayout.LayoutParams(
               WindowManager.LayoutParams.MATCH_PARENT,
               WindowManager.LayoutParams.MATCH_PARENT);

         // count is assigned inline to the number of tutorial images. Each page is added
         // non-clickable with image alpha 0, so all pages start stacked and invisible.
         a.images=new ImageView[a.count=(tutImages.length)];

         for(int i=0;i<a.count;i++){
            a.images[i]=new ImageView(a.host);
            a.images[i].setLayoutParams(a.layoutParams);

            a.images[i].setClickable(false);
            a.images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            a.images[i].setVisibility(View.VISIBLE);
            a.images[i].setImageAlpha(0);
            a.images[i].setImageResource(tutImages[i]);

            a.container.addView(a.images[i]);
         }

         a.container.setClickable(false);
         a.container.setOnClickListener(new ViewClickListener(0,a));

         // index stays -1 when there are no pages, and otherwise becomes 0 so the tutorial starts
         // at the first page.
         if(a.count>0){
            if(a.images[0]!=null){
               a.index=0;
            }
         }

         this.tutorial=a;

      {
         DialogButtonListener dblNo;
         DialogClickListener dblYes;
         AlertDialog.Builder ad;

         SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
         if(prefs!=null){
            boolean showTut=(tutorial!=null);
            SharedPreferences.Editor prefEditor=prefs.edit();

            prefEditor.putBoolean("filebrowser_tutorial",showTut);

            // A stored launch_count of -1 stops the counting; any other value is incremented and
            // saved.
            launchCount=prefs.getInt("launch_count",0);
            if(launchCount!=-1){
               ++launchCount;
               prefEditor.putInt("launch_count",launchCount);
            }

            prefEditor.commit();
         }

         // The rating prompt appears on every ninth launch (9, 18, 27 and so on); the
         // launchCount>0 test also keeps it hidden when counting has stopped at -1.
         if((launchCount%9==0) && (launchCount>0)){
            ad=new AlertDialog.Builder(this);
            ad.setTitle(R.string.MSG_RATE_APP_TITLE);
            ad.setMessage(R.string.MSG_RATE_APP_MSG);
            ad.setCancelable(false);

            dblNo=new DialogButtonListener(3);
            ad.setNegativeButton(R.string.MSG_RATE_APP_BUTTON_NO,dblNo);

            dblYes=new DialogClickListener(2,this);
            ad.setPositiveButton(R.string.MSG_RATE_APP_BUTTON_YES,dblYes);

            ad.create().show();
         }
      }

      videoPane=findViewById(R.id.vp);

      // The permission helper starts with no bits set in state and no dialog shown. onResume reads
      // it, so it must exist before the first resume.
      permissionHelper=new PermissionDialogHelper();
      permissionHelper.camera=this;
      permissionHelper.state=0;
      permissionHelper.dialogShown=false;
   }

   @Override
   public final void onDestroy(){
      super.onDestroy();
      showProgress=false;
   }

   /**
    * Consumes joystick move events only while a gamepad is known. Batched historical samples are
    * replayed oldest first and the current sample last, so the preview receives every intermediate
    * position.
    */
   @Override
   public final boolean onGenericMotionEvent(MotionEvent e){
      if((gamepadConnected==true) &&
         ((e.getSource()&InputDevice.SOURCE_JOYSTICK)==InputDevice.SOURCE_JOYSTICK) &&
         (e.getAction()==MotionEvent.ACTION_MOVE)){
            for(int i=0,hs=e.getHistorySize();i<hs;i++){
               dispatchJoystickMotion(e,i);
            }

            dispatchJoystickMotion(e,-1);

            return true;
      }

      return super.onGenericMotionEvent(e);
   }

   /**
    * On the first press, D-pad up calls setZoom(1) and D-pad down calls rxZoom(2,1). Auto-repeats,
    * and sessions with no gamepad, go to the default handler. The handled keys are reported as
    * consumed even when there is no preview.
    */
   @Override
   public final boolean onKeyDown(int k,KeyEvent e){
      if(gamepadConnected==true){
         if(e.getRepeatCount()==0){
            switch(k){
               case KeyEvent.KEYCODE_DPAD_UP:{
                  if(preview==null){return true;}

                  preview.setZoom(1);
               }
               return true;

               case KeyEvent.KEYCODE_DPAD_DOWN:{
                  if(preview==null){return true;}

                  preview.rxZoom(2,1);
               }
               return true;
            }
         }
      }

      return super.onKeyDown(k,e);
   }

   /**
    * Releasing D-pad up or down calls rxZoom with 0, ending the zoom started in onKeyDown. A,
    * left, right and Y act on release: record toggle, preferences, file browser and titler. A,
    * left and right do nothing while their on-screen button is disabled, so the gamepad follows
    * the same enabled state as the screen.
    */
   @Override
   public final boolean onKeyUp(int k,KeyEvent e){
      if((gamepadConnected==true) && (e.getRepeatCount()==0)){
         switch(k){
            case KeyEvent.KEYCODE_DPAD_UP:{
               if(preview==null){return true;}

               preview.rxZoom(1,0);
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:{
               if(preview==null){return true;}

               preview.rxZoom(2,0);
            }
            return true;

            case KeyEvent.KEYCODE_BUTTON_A:{
               if(recordButton.isEnabled()==false){return true;}

               if(preview!=null){
                  preview.toggleRecording();
               }
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:{
               if(menuButton.isEnabled()==false){return true;}

               openPrefScreen();
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:{
               if(playButton.isEnabled()==false){return true;}

               openFileBrowser();
            }
            return true;

            case KeyEvent.KEYCODE_BUTTON_Y:{
               if(preview==null){return true;}

               preview.rxToggleTitler(0);
            }
            return true;
         }
      }

      return super.onKeyUp(k,e);
   }

   /**
    * Drops keep-screen-on and any pending input URI, then removes the preview from the layout and
    * releases the shutter sound, so onResume builds both again. mPlayer is released only when a
    * preview existed, which matches onResume creating the two together.
    */
   @Override
   public final void onPause(){
      ViewGroup vg;
      android.os.Process.myTid();
      super.onPause();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      inputUri=null;

      if(preview==null){return;}

      vg=((ViewGroup)(videoPane.getParent()));
      vg.removeView(preview);

      preview=null;
      mPlayer.release();
   }

   /**
    * Reports denied permissions from the requests onResume makes, which use 17 for storage, 18 for
    * camera and 20 for audio. Under 17 the loop alerts for denied media-video, media-image, camera
    * or audio entries. Nothing is reported while the helper already has a dialog up.
    */
   @Override
   public final void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
      if(permissionHelper.dialogShown){
          return;
      }

      switch (requestCode) {
          case 17:
              for (int i = 0; i < permissions.length; i++) {
                  String permission = permissions[i];
                  int result = grantResults[i];

                  // This flag is checked again for each entry, so if an alert sets the helper's
                  // dialogShown, the remaining entries get no alert.
                  if (permissionHelper.dialogShown){
                      return;
                  }else if (permission.equals(Manifest.permission.READ_MEDIA_VIDEO)) {
                      if (result == PackageManager.PERMISSION_DENIED) {
                          permissionHelper.showAlert("Can't Access Storage", "Storage permission is denied. You'll need to enable it in your device settings.");
                      }
                  } else if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                      if (result == PackageManager.PERMISSION_DENIED) {
                           permissionHelper.showAlert("Can't Access Storage", "Storage permission is denied. You'll need to enable it in your device settings.");
                      }
                  } else if (permission.equals(Manifest.permission.CAMERA)) {

                      if (result == PackageManager.PERMISSION_DENIED) {
                          permissionHelper.showAlert("Permissions Denied", "Permission to use the camera is denied. You'll need to enable it in your device settings.");                  }

                  } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                      if (result == PackageManager.PERMISSION_DENIED) {
                          permissionHelper.showAlert("Permissions Denied", "Permission to record audio is denied. You'll need to enable it in your device settings.");
                      }
                  }
              }
              break;
          case 18:
              for (int i = 0; i < permissions.length; i++) {
                  String permission = permissions[i];
                  int result = grantResults[i];
                  if (permission.equals(Manifest.permission.CAMERA)) {

                      if (result == PackageManager.PERMISSION_DENIED) {
                          permissionHelper.showAlert("Can't Access Camera", "Permission to use the camera is denied. You'll need to enable it in your device settings.");
                      }

                  }
              }
              break;
          case 20:
              for (int i = 0; i < permissions.length; i++) {
                  String permission = permissions[i];
                  int result = grantResults[i];
                  if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                      if (result == PackageManager.PERMISSION_DENIED) {
                          permissionHelper.showAlert("Can't Record Audio", "Permission to record audio is denied. You'll need to enable it in your device settings.");
                      }
                  }
              }
              break;
      }
   }

   /**
    * Runs the permission chain, then sets up the output folder, preview and gamepad. On API 23 and
    * up, each missing permission either shows an explanation dialog or is requested, and the
    * method returns. The system permission UI pauses and resumes the activity, so the chain starts
    * over on the next resume; setup is reached only once storage, camera and audio are all
    * granted. Below API 23 the chain is skipped.
    */
   @Override
   public final void onResume(){
      android.os.Process.myTid();
      super.onResume();

      int[] deviceIds;

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      wasPaused=false;

      VhsCam camera=permissionHelper.camera;
      // While the helper's dialog is up, nothing else is set up; keep-screen-on has already been
      // applied.
      if (permissionHelper.dialogShown) {
          return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // The storage permission depends on the API level: media video and media images from 33,
          // read external storage from 30 to 32, and write external storage from 23 to 29.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              // Android 13 (API level 33) and above
              if (PermissionCompat.checkSelfPermission(camera, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                      || PermissionCompat.checkSelfPermission(camera, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                  if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.READ_MEDIA_VIDEO)) {
                      // Show the explanation and request the permission to read media video
                      permissionHelper.showPermissionDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, camera);
                      return;
                  } else if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.READ_MEDIA_IMAGES)) {
                      // Show the explanation and request the permission to read media images
                      permissionHelper.showPermissionDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, camera);
                      return;
                  } else {
                      PermissionDialogHelper.requestStoragePermission(camera);
                      return;
                  }
              }
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              // Android 11 (API level 30) up to API level 32
              if (PermissionCompat.checkSelfPermission(camera, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                  if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                      // Show the explanation and request the permission to read external storage
                      permissionHelper.showPermissionDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, camera);
                      return;
                  } else {
                      PermissionDialogHelper.requestStoragePermission(camera);
                      return;
                  }
              }
          } else {
              // Android 6 (API level 23) up to API level 29
              if (PermissionCompat.checkSelfPermission(camera, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                  if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                      // Show the explanation and request the permission to write to external storage
                      permissionHelper.showPermissionDialog("Can't Access Storage", "I don't have permission to access the device's storage. You'll need to grant permission before using the app.", 17, camera);
                      return;
                  } else {
                      PermissionDialogHelper.requestStoragePermission(camera);
                      return;
                  }
              }
          }

          // Storage permission granted
          permissionHelper.state |= 0x11; // Set storage bits

          // Bits are ORed into state as each permission is found granted; with storage, camera and
          // audio all granted, state becomes 0x11|0x12|0x14 = 0x17.
          if (PermissionCompat.checkSelfPermission(camera, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.CAMERA)) {
                  // Show the explanation and request the permission
                  permissionHelper.showPermissionDialog("Can't Access Camera", "I don't have permission to access the camera. You'll need to grant permission before using the app.", 18, camera);
                  return;
              } else {
                  // Permission has not been granted yet, request it directly
                  PermissionCompat.requestPermissions(camera, new String[]{Manifest.permission.CAMERA}, 18);
                  return;
              }
          } else {
              // Camera permission granted
              permissionHelper.state |= 0x12; // Set camera bits
          }

          if (PermissionCompat.checkSelfPermission(camera, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
              if (PermissionCompat.shouldShowRequestPermissionRationale(camera, Manifest.permission.RECORD_AUDIO)) {
                  // Show the explanation and request the permission
                  permissionHelper.showPermissionDialog("Can't Record Sound", "I don't have permission to record sound. You'll need to grant permission before using the app.", 20, camera);
                  return;
              } else {
                  // Permission has not been granted yet, request it directly
                  PermissionCompat.requestPermissions(camera, new String[]{Manifest.permission.RECORD_AUDIO}, 20);
                  return;
              }
          } else {
              // Audio permission granted
              permissionHelper.state |= 0x14;
          }

          if (((permissionHelper.state & 0x11) != 0x11) ||
                  ((permissionHelper.state & 0x12) != 0x12)) {
              return;
          }
      }

      // Output goes to the named folder under DCIM, and a missing folder is created.
      String oPath=dcimDir+File.separator+getResources().getString(mp4OutputDir);
      File df=new File(oPath);
      if(!df.isDirectory()){
         df.mkdir();
         df.toString();
      }
      else if(!df.canWrite()){
         // An existing but read-only folder is replaced by numbered siblings, name1 up to name10.
         // The first one that is not yet a directory is created, and the first writable one is
         // used. For example, with name and name1 read-only and name2 absent, name2 is created. If
         // all ten exist and are read-only, the tenth is used anyway.
         String oBase=df.getPath();
         File tmp=df;

         // try numbered fallback directories until a writable or new one is found
         for(int m=1;(tmp.canWrite()==false);++m){
            tmp.getPath();
            if(m>10){break;}

            tmp=new File(oBase+m);

            if(!tmp.isDirectory()){
               break;
            }

            tmp.getPath();
         }

         tmp.getPath();
         tmp.toString();

         if(!tmp.isDirectory()){
            tmp.mkdir();
            df=tmp;
         }
         else if(!tmp.canWrite()){
            tmp.toString();
            df=tmp;
         }
         else{
            df=tmp;
         }
      }
      else{
         df.toString();
      }

      outputPath=df.getPath();

      if((showProgress==true) && (tutorial.running==false)){
         progressDialog.show();
      }

      // A URI in the launch intent's EXTRA_STREAM is used only when no activity result supplied
      // one, and the extra is removed so that later resumes do not open it again.
      if(inputUri==null){
         Uri u=getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM);
         if(u!=null){
            File input=new File(u.getPath());
            input.getAbsolutePath();

            inputUri=u;
         }

         getIntent().removeExtra(Intent.EXTRA_STREAM);
      }

      // The preview is rebuilt only on the first resume or after onPause dropped it. It is added
      // to videoPane's parent with videoPane's layout params, and its surface is fixed at
      // viewportSize.
      if((preview==null) && (videoPane!=null)){
         ViewGroup vg;
         preview=new Sview(this,inputUri);
         vg=((ViewGroup)(videoPane.getParent()));

         vg.addView(preview,videoPane.getLayoutParams());
         preview.getHolder().setFixedSize(viewportSize[0],viewportSize[1]);

         if(preview.getLayoutParams()!=null){
            preview.getLayoutParams().width=viewportSize[0];
            preview.getLayoutParams().height=viewportSize[1];
         }

         // Keeps the surface below the window, so the window's own views draw over it.
         preview.setZOrderOnTop(false);

         // The shutter sound is recreated with each preview at volume 0.12 on both channels and is
         // handed to the record button's long-click listener.
         mPlayer=MediaPlayer.create(this,R.raw.shutter);
         float fVol=0.12f;
            mPlayer.setVolume(fVol,fVol);

            {
            // The buttons are looked up and their listeners attached each time a preview is built.
            // Selfie and torch start invisible, and menu starts disabled.
            selfieButton=((ImageButton)findViewById(R.id.b_selfie));

            selfieButton.setVisibility(View.INVISIBLE);
            selfieButton.setOnTouchListener(new ControlTouchListener(this,3));
            selfieButton.setHapticFeedbackEnabled(false);
            selfieButton.setOnLongClickListener(new ControlLongClickListener(this,2));

            menuButton=((ImageButton)findViewById(R.id.b_menu));

            menuButton.setEnabled(false);
            menuButton.setOnTouchListener(new ControlTouchListener(this,4));
            menuButton.setHapticFeedbackEnabled(false);
            menuButton.setOnLongClickListener(new ControlLongClickListener(this,3));

            zoomTeleButton=((ImageButton)findViewById(R.id.b_zoomt));
            zoomTeleButton.setOnTouchListener(new ControlTouchListener(this,5));

            zoomWideButton=((ImageButton)findViewById(R.id.b_zoomw));
            zoomWideButton.setOnTouchListener(new ControlTouchListener(this,6));

            torchButton=((ImageButton)findViewById(R.id.b_torch));

            torchButton.setVisibility(View.INVISIBLE);
            torchButton.setOnTouchListener(new ControlTouchListener(this,7));
            torchButton.setHapticFeedbackEnabled(false);
            torchButton.setOnLongClickListener(new ControlLongClickListener(this,4));

            titlerButton=((ImageButton)findViewById(R.id.b_titler));

            RelativeLayout.LayoutParams dp;

            // Pins the titler button to the top of its RelativeLayout parent with zero margins,
            // keeping the rest of its layout values.
            dp=new RelativeLayout.LayoutParams(titlerButton.getLayoutParams());
            dp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            dp.setMargins(0,0,0,0);
            titlerButton.setLayoutParams(dp);

            titlerButton.setOnTouchListener(new ControlTouchListener(this,0));
            titlerButton.setHapticFeedbackEnabled(false);
            titlerButton.setOnLongClickListener(new ControlLongClickListener(this,0));

            recordButton=((ImageButton)findViewById(R.id.b_rec));
            recordButton.setOnTouchListener(new ControlTouchListener(this,1));
            recordButton.setHapticFeedbackEnabled(false);
            recordButton.setOnLongClickListener(new PlayLongClickListener(this,mPlayer));

            playButton=((ImageButton)findViewById(R.id.b_play));
            playButton.setOnTouchListener(new ControlTouchListener(this,2));
            playButton.setOnLongClickListener(new ControlLongClickListener(this,1));
         }

         // All controls start disabled on a new preview; this works here because recordButton has
         // just been found.
         setControlsEnabled(false);
      }

      // inputUri has been used by this point, whether or not a preview was built.
      inputUri=null;

      // The gamepad state is rescanned on each full resume: the first device that reports both the
      // gamepad and the joystick source bits sets the flag.
      gamepadConnected=false;

      {
         int y;
         boolean b;

         if((deviceIds=InputDevice.getDeviceIds())==null){return;}

         y=deviceIds.length;

         for(int d=0;d<y;d++){
            InputDevice dev=InputDevice.getDevice(deviceIds[d]);

            {
               int x;
               x=dev.getSources();

               // a device counts as a gamepad only if it reports both gamepad and joystick sources
               b=((x&(InputDevice.SOURCE_GAMEPAD|InputDevice.SOURCE_JOYSTICK))==(InputDevice.SOURCE_GAMEPAD|InputDevice.SOURCE_JOYSTICK));
            }

            if(b==true){
               dev.getName();
               dev.getName();

               gamepadConnected=true;
               break;
            }
         }
      }

      return;
   }

   // hash code of the last signature the app package is signed with
   static public int gch(){
      PackageInfo packageInfo;
      int sigHash=0,i,x;

      Signature[] sigs;

      // With no signatures, or on NameNotFoundException, the method returns 0.
      try{
         packageInfo=instance.getPackageManager().getPackageInfo(
            instance.getPackageName(),
               PackageManager.GET_SIGNATURES
         );

         sigs=packageInfo.signatures;

         i=0;
         for(x=sigs.length;(i<x);i++){
            sigHash=sigs[i].hashCode();
         }
      }
      catch(PackageManager.NameNotFoundException nnfe){
         nnfe.printStackTrace();
      }

      return sigHash;
   }
}
