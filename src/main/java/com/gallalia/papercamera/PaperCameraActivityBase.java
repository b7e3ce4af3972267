/*
 * Runs the main camera screen: it opens a device camera, feeds its preview frames to a GL view
 * that applies the selected effect, and lets the user take pictures, record videos or filter
 * images picked from the gallery. A self-reposting run() loop on the main-thread handler drives
 * the screen every 50 ms. It shows a progress bar until the GL view reports 100 percent, then
 * starts the preview, advances the post-save timer and flashes the record button. Captures go from
 * camera callbacks into the GL view and come back through onSavePicture, onSavingPictureDone and
 * onSavingVideoDone, while mode and menu state live in a shared State object. onResume reopens the
 * camera and restarts the loop that onPause ends.
 */
package com.gallalia.papercamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.gallalia.papercamera.effect.Effect;
import com.gallalia.papercamera.effect.EffectList;
import com.gallalia.papercamera.effect.TextureList;
import com.gallalia.papercamera.gl2view.GL2View;
import com.gallalia.papercamera.image.Image;
import com.gallalia.papercamera.image.ImageDecodeThread;
import com.gallalia.papercamera.image.ImageLoader;
import com.gallalia.papercamera.ui.UiView;
import com.proxectos.shared.codec.HardwareEncoder;
import com.proxectos.shared.util.CameraUtil;
import com.proxectos.shared.util.FeedbackManager;
import com.proxectos.shared.util.FileScanner;
import com.proxectos.shared.util.Location;
import com.proxectos.shared.util.Log;
import com.proxectos.shared.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Acts as its own camera preview, picture and shutter callback, as the Runnable of the update loop
 * and as the overlay's touch listener, so most state sits in fields used on the main thread.
 * Subclasses may replace the layout, the effect list, the sharing wrapper and the recording start
 * and stop hooks.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PaperCameraActivityBase extends Activity implements Camera.PreviewCallback, Camera.PictureCallback, Camera.ShutterCallback, Runnable, View.OnTouchListener {
	
   private final static String CONTACT_EMAIL = "support@mail.example";
   
   /**
    * Delay between run() ticks in milliseconds, and also the time each tick adds to the post-save
    * and record-flash timers, so both timers assume one tick per period.
    */
   private static int UPDATE_PERIOD = 50;  
	
   private static int RECORDING_FLASH_PERIOD = 400;  // 400 ms period
   private static float MEDIA_STATIC_TIME = 10.0f;   // 10 seconds of static while previewing photo
   
   /**
    * Request code for the image picker; checkSendIntent reuses it so that shared images pass the
    * check in processImageIntent.
    */
   private static final int ACTIVITY_PICK_REQUEST_CODE = 1001;   

   protected GL2View mGlView; 
   protected UiView mUiView;
   protected EffectList mEffects = null;
   /**
    * Effect shown for already filtered images; while it is current, the previous and next effect
    * actions do nothing.
    */
   private Effect mPlainEffect = null;
   /**
    * Index into mEffects; the setters keep it between 0 and size minus one, wrapping at the ends.
    */
   protected int mCurrentEffect = 0; 
    
   private Camera mCamera;
   
   private SurfaceView mCameraPreview;
   private SurfaceHolder mPreviewHolder;
   private LinearLayout mProgressBarLayout;
   
   private MainThreadHandler mHandler;
   private MediaPlayer mMediaPlayer;
   private FeedbackManager mFeedbackManager;
   private SharingWrapper mSharingWrapper;
   private NfcManager mNfcManager;
      
   private ProgressBar mProgressBar;
   
   private Uri mCurrentImage = null; 
   
   /**
    * True once startPreview has run on the open camera; cleared whenever the preview stops or the
    * camera is released, so update() starts it again.
    */
   private boolean mPreviewStarted = false;
   /**
    * True once the URI in mCurrentImage has been handed to a decode thread; false means updateLoad
    * still has to start decoding it.
    */
   private boolean mGalleryImageSet = false;
   // these are tracked separately since both can be set at the same time.
   // e.g. a picture is posted, then the user hits menu to take a video
   private Location mLatestPictureLocation = null;
   private Location mLatestVideoLocation = null;
   private String mCurrentVideoPath = null;
   
   // how many seconds the media (picture/video) is static onscreen after saving
   // -1 = inactive, otherwise is counting up until it hits MEDIA_STATIC_TIME
   private float mPostSaveTimer = -1;   
    
   /**
    * Set from takePicture until onSavingPictureDone; blocks effect changes, a second capture and
    * camera switching.
    */
   private boolean mTakingPicture = false;
   /**
    * Recording and saving are consecutive phases: stopRecording moves from mRecording to
    * mSavingVideo, and onSavingVideoDone ends saving. New recordings, the menu key and the back
    * key are held off while saving.
    */
   private boolean mRecording = false;
   private boolean mSavingVideo = false;
    
   private ImageLoader mImageLoader = new ImageLoader();
   
   /**
    * Holds the mode (0 camera, 1 gallery, 2 video, as set by the activate methods) along with
    * menu, flash, zoom, camera and extra-settings state shared by the UI handlers.
    */
   protected State mState = new State();
   /**
    * Set at the end of onPause and cleared at the start of onResume; run() stops rescheduling
    * itself while it is true.
    */
   private boolean mIsPaused = false;
   
   /**
    * Held from onResume until the first update() after loading, or until onPause; the recording
    * lock below is held from startRecording to onSavingVideoDone.
    */
   private PowerManager.WakeLock mLoadingWakeLock;
   private PowerManager.WakeLock mRecordingWakeLock;
   
   // helps track if the record button is visible, to time its flash
   private int mRecordingTimer = 0;
   
   // if the activity is just being launched
   private boolean mFirstRun = true;
   
   // if an internal media url was preset (e.g. media store image capture)
   private Uri mPresetPictureUri = null;
   
   // thread decoding the current image, null when idle
   private ImageDecodeThread mImageDecodeThread = null;
   /**
    * While true, run() stays on the loading path even after the GL view reports full progress; it
    * is set only for decodes started from updateLoad and is cleared in onImageLoaded.
    */
   private boolean mShowProgressBar = false;
   
   /**
    * The fatal error dialog currently shown, dismissed in onPause so it does not outlive the
    * window.
    */
   private AlertDialog mErrorDialog = null;
   
   // touch effect switching
   private float mLastDownX = 0;
   
   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);   
      // Window flags and the no-title feature are set before enableUI calls setContentView, which
      // requestWindowFeature requires.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       
      PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);      
      // Both locks are created before any early return below, so onResume and onPause can use them
      // even when setup stops.
      mLoadingWakeLock =  powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Paper Camera Loading");      
      mRecordingWakeLock =  powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Paper Camera Recording");
      
      mHandler = new MainThreadHandler(this);
      mFeedbackManager = new FeedbackManager(this);
      SettingsManager.getInstance().initialise(getApplicationContext());
         
      mSharingWrapper = initSharing();
            
      try {
         // If the native library cannot load, onCreate returns before enableUI and mGlView and
         // mUiView stay null; onResume and onKeyDown check those views and so skip camera setup
         // and key handling.
         System.loadLibrary("papercamera400");
      } catch (UnsatisfiedLinkError error) {
         mErrorDialog = mFeedbackManager.showFatalErrorDialog(R.string.library_error_title, R.string.library_error_details);
         return;
      }
      
      // The UI starts only when external storage is mounted; otherwise just the fatal dialog is
      // shown and the views stay null as above.
      if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
           mNfcManager = new NfcManager();
          }
          enableUI();
       } else {
          mErrorDialog = mFeedbackManager.showFatalErrorDialog(R.string.sd_card_error_title, R.string.sd_card_error_details);
       }
   }
   
   /**
    * Default sharing backend; an override must return a wrapper that is already initialised,
    * because shareLatestMedia and onActivityResult use it directly.
    */
   protected SharingWrapper initSharing() {
      SharingWrapper sharing = new SharingWrapperIntent();      
      sharing.init(this);      
      return sharing;
   }

   @Override
   protected void onResume()  {   
      // Per-session flags are reset first because the camera, decode thread and post-save state
      // from before the pause are gone; the chosen image URI and effect index carry over.
      mIsPaused = false;

      mPreviewStarted = false;
      mGalleryImageSet = false;
      mTakingPicture = false;
      mImageDecodeThread = null;
      mShowProgressBar = false;
      mLatestPictureLocation = null;
      mLatestVideoLocation = null;      
      mCurrentVideoPath = null;
      mPostSaveTimer = -1.0f;
      
      super.onResume();
      
      // initResources skips null views, so this call is harmless when onCreate stopped early.
      initResources();
      
      // mGlView is null only when enableUI never ran, so the camera is opened only when the UI
      // exists; initCamera posts run(), restarting the loop that onPause ended.
      if (mGlView != null) {
         mGlView.onResume();
         initCamera(mState.getCurrentCamera());
      }
      
      // Keeps the screen on while resources load; update() releases the lock once loading is
      // finished.
      mLoadingWakeLock.acquire();      
      if (mNfcManager != null) {
         mNfcManager.onResume(this);
      }
      if (mUiView != null) {
         mUiView.setExtraEffectValuesAvailable(true);
      }
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      
      // Recording is stopped before the GL view pauses so that endRecording reaches a running
      // view; saving then completes through onSavingVideoDone.
      stopRecording();
      
      if (mGlView != null) {
         mGlView.onPause();         
      }

      // The preview is stopped before releaseCamera so the camera is never released in the middle
      // of a preview.
      if (mCamera != null) {
         if (mPreviewStarted) {
            mCamera.stopPreview();
            mPreviewStarted = false;
         } 
      }      
      if (mLoadingWakeLock.isHeld()) {
         mLoadingWakeLock.release();
      }            
      if (mErrorDialog != null) {
         mErrorDialog.dismiss();
         mErrorDialog = null;
      }      
      releaseCamera();
      
      // Marking the activity paused last makes the next run() tick skip rescheduling, which ends
      // the update loop.
      mIsPaused = true;
   }   
   
   @Override
   protected void onDestroy() {
      // The click-sound player lives as long as the activity because enableUI creates it only
      // once, from onCreate.
      if (mMediaPlayer != null) {
         mMediaPlayer.release();
         mMediaPlayer = null;
      }
      super.onDestroy();
   }
   
   /* The layout used in the main activity */
   protected int getMainLayout() {
      return R.layout.main;
   }
   
   /**
    * Builds the view hierarchy once per onCreate. It wires the overlay's touch listener, prepares
    * the preview surface, creates the effect list and the plain effect, and pushes the first
    * effect to the views, all before any camera is opened.
    */
   void enableUI() {
      setContentView(getMainLayout());
      mMediaPlayer = Util.createMediaPlayer(this, R.raw.fastcameraclick, AudioManager.STREAM_RING);      
      mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);      
      mProgressBarLayout = (LinearLayout) findViewById(R.id.ProgressBarLayout);      
      mCameraPreview = (SurfaceView)findViewById(R.id.CameraPreview);
      // shrink the camera preview surface into the top right corner on these builds
      if (Build.BRAND.contains("Sony") && Build.ID.startsWith("9.1")) {
         FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(128, 128);
         previewParams.gravity = Gravity.TOP | Gravity.RIGHT;
         mCameraPreview.setLayoutParams(previewParams);
      }
      mGlView = (GL2View)findViewById(R.id.GLView);
      
      mUiView = (UiView)findViewById(R.id.Overlay);
      mUiView.setOnTouchListener(this);
      mUiView.setVideoSupported(MediaUtil.isVideoEnabled(this));
      mUiView.setExtraEffectValuesAvailable(true);
      
      mPreviewHolder = mCameraPreview.getHolder();
      mPreviewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);      

      Log.setDefaultTag("PaperCamera");
      Log.logr(Util.getApplicationInfo(this));
      Log.setEnabled(NativeLib.isDebug());      
      
      initEffectList();
      mPlainEffect = new Effect("Plain", -1, 0);
      
      initResources();
   }
   
   /**
    * Opens the camera for logical id 0 (back) or 1 (front) and configures picture size, inversion
    * flags, preview size, focus and frame rate in that order. It reads the preview size back only
    * after every parameter change, so the GL view gets the size the camera will actually deliver.
    * It then tells the overlay what the camera supports and posts run(), which starts the preview
    * once loading is complete.
    */
   private void initCamera(int cameraId) {
      int actualCameraId = getCameraIndex(cameraId);
      mCamera = CameraUtil.initializeCamera(actualCameraId);

      if (mCamera != null) {
         setPictureSize(mCamera);
     
         SettingsManager settings = SettingsManager.getInstance();
         // The pair of flags sent to NativeLib depends on the device model; on the models checked
         // below the user's invert setting is negated, and on all others it is passed as stored.
         if (MediaUtil.isFrontCamera(actualCameraId)) {
            boolean invert = settings.getSetting(SettingsManager.INVERT_FRONT_CAMERA_PREVIEW_KEY);
            if (isKindle7()) {
               NativeLib.setInvertPreview(true, !invert); 
            } else if (isKindle89()) {
               NativeLib.setInvertPreview(false, !invert);
               NativeLib.setInvertPicture(true, !invert); 
            } else {
               NativeLib.setInvertPreview(true, invert);
            }
            setFrontCameraPreviewSize(mCamera);
         } else {
            boolean invert = settings.getSetting(SettingsManager.INVERT_BACK_CAMERA_PREVIEW_KEY);
            if (isKindle89()) {
                NativeLib.setInvertPreview(true, !invert);
                NativeLib.setInvertPicture(true, !invert); 
             } else if (isNexus5x()) {
                 NativeLib.setInvertPreview(false, !invert);
            } else {
                NativeLib.setInvertPreview(false, invert);
            }
            setBackCameraPreviewSize(mCamera);
         }
         setFocusMode(mCamera);
         setFramerate(mCamera);
         
         Camera.Parameters params = mCamera.getParameters();     
         mGlView.setPreviewSize(params.getPreviewSize().width, params.getPreviewSize().height);
         
         mUiView.setFlashSupported(isFlashSupported(mCamera));
         mUiView.setZoomSupported(isZoomSupported(mCamera));
         // Camera switching is offered only when both a back and a front camera exist.
         mUiView.setFrontCameraSupported(MediaUtil.isCameraSupported(Camera.CameraInfo.CAMERA_FACING_BACK) && 
                                         MediaUtil.isCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT) );
         mUiView.setVideoSupported(MediaUtil.isVideoEnabled(this));
         
         // Per-camera state such as zoom is reset for the new camera, and an open menu is redrawn
         // so that it shows the new flash support.
         mState.resetCameraState();
         if (mState.isMenuActive()) {            
            if (mState.isInCameraMode()) {
               mUiView.refreshCameraMenu(mState.getFlashMode());
            }
            else {
               mUiView.refreshVideoMenu();
            }
         }
      
         mHandler.post(this);         
      } else {
         // A device that reports a camera but could not open one gets a fatal dialog. A device
         // without a camera falls back to gallery mode with a 640 by 480 placeholder size.
         if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mErrorDialog = mFeedbackManager.showFatalErrorDialog(R.string.camera_error_title, R.string.camera_error_details);
         } else { 
            // we don't have a camera on this device, so we should show a default size and use the default camera image
            mGlView.setPreviewSize(640, 480);    
            // Mode 1 is the gallery mode set by activateGalleryMode. When not already in it, the
            // gallery is entered and, unless an image was already chosen, the first scanned image
            // is queued for updateLoad to decode.
            if (mState.getMode() != 1) {
               activateGalleryMode();
               if (!mGalleryImageSet) {
                  mImageLoader.scanImages(this);
                  // if we are not restoring using a saved image after a rotation
                  mCurrentImage = mImageLoader.getNextImage(null);
               }
            }
            mHandler.post(this);        
         }
      }
   }
   
   /**
    * These model checks match the manufacturer and model-code prefixes that need different
    * inversion flags in initCamera.
    */
   private boolean isKindle7() {
      return Build.MANUFACTURER.toLowerCase().equals("amazon") && (Build.MODEL.contains("KFTHW") || Build.MODEL.contains("KFTT"));
   }

   private boolean isKindle89() {
      return Build.MANUFACTURER.toLowerCase().equals("amazon") && (Build.MODEL.contains("KFAPW") || Build.MODEL.contains("KFJW"));
   }
   
    private boolean isNexus5x() {
        return Build.MODEL.toLowerCase().contains("nexus 5x");
    }

   /**
    * Maps logical id 0 to the first back-facing camera and 1 to the first front-facing one. On
    * older platforms, for other ids, or when no camera faces that way, it falls back to camera 0.
    * For example, with a front camera at index 0 and a back camera at index 1, id 0 returns 1.
    */
   private int getCameraIndex(int cameraId)
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
         Camera.CameraInfo info = new Camera.CameraInfo();
         for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if ((cameraId == 0) && (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
               return i;
            } else if ((cameraId == 1) && (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
               return i;
            }
         }
      }
      return 0;
   }
   
   /**
    * Clearing the preview callback before release keeps queued frames from reaching
    * onPreviewFrame; mCamera is then nulled so every other method sees that no camera is open.
    */
   private void releaseCamera() {
     if (mCamera != null) {
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mPreviewStarted = false;
        mCamera = null;
     }
   }
   
   /**
    * Tries the candidate sizes from MediaUtil in the order listed and keeps the first one the
    * camera accepts; if none is accepted, the camera's default picture size stays.
    */
   void setPictureSize(Camera camera) {
      Point[] sizes = MediaUtil.getPictureSizeValues();
      for (int i = 0; i < sizes.length; ++i) {
         if (MediaUtil.trySetPictureSize(camera, sizes[i].x, sizes[i].y))
         {
            Log.logr("Setting picture size: " +  sizes[i].x + ", " + sizes[i].y);
            return;
         } 
      }
      Log.logi("Could not set picture size, using default");
   }
   
   /**
    * Raises the back-camera preview to 640 by 480 when the current size is below it in both
    * dimensions, or always on one device codename, provided 640 by 480 is supported. For example,
    * 320 by 240 becomes 640 by 480, while 640 by 360 is kept because its width is not below 640.
    * Any camera exception leaves the size unchanged.
    */
   void setBackCameraPreviewSize(Camera camera) {
      try {
         Camera.Parameters params = camera.getParameters();
         Camera.Size size = params.getPreviewSize();      
         List<Camera.Size> availableSizes = params.getSupportedPreviewSizes();      
         if ((size.width < 640 && size.height < 480) || Build.DEVICE.equals("flo")) {
            if (MediaUtil.isPreviewSizeAvailable(640,  480, availableSizes)) {
                  params.setPreviewSize(640, 480);
                  camera.setParameters(params);
           }
         }   
        } 
      catch (Exception ex) {}
   }   

   /**
    * Uses continuous picture focus where the platform and camera support it, except on one device
    * codename; if setParameters fails, the previous focus mode stays.
    */
   void setFocusMode(Camera camera) {
      // make sure we are in the correct focus mode
      try {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !Build.DEVICE.equals("mako")) {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
               params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
               Log.logi("Setting focus mode to continous video");
               camera.setParameters(params);
            }
         }
      }
      catch (Exception ex) {}
   }
   
   /**
    * Fps values are in thousandths, so 30000 means 30 fps. When the current maximum is below that,
    * each supported range reaching 30000 is applied in turn, so the last such range in the list is
    * the one left set; an exception leaves the current range.
    */
   void setFramerate(Camera camera) {
      // prefer a preview fps range that reaches 30 fps
      try {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters params = camera.getParameters();
            int[] currentFps = new int[2];
            params.getPreviewFpsRange(currentFps);            

            // the fps is in units of 1000, so 30 fps is 30000         
            if (currentFps[1] < 30000) {
               List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
               for (int i = 0; i < fpsRanges.size(); ++i) {
                  int[] range = fpsRanges.get(i);
                  if (range[1] >= 30000) {                     
                     params.setPreviewFpsRange(range[0], range[1]);
                     camera.setParameters(params);
                  }
               }
            }
         }
      }
      catch (Exception ex) {}
   }
   
   /**
    * Falls back to 640 by 480, or else to the first supported size, in three cases: the current
    * preview size is not in the supported list, it is below 640 by 480 in both dimensions, or the
    * device has one particular codename. An empty list changes nothing.
    */
   void setFrontCameraPreviewSize(Camera camera) {
      // The easiest way is setting the size that is closer to our preset picture size.
      // Another possibility is to maintain aspect ratio on the picture as well.
      try {
         Camera.Parameters params = camera.getParameters();
         Camera.Size currentSize = params.getPreviewSize();
         List<Camera.Size> availableSizes =params.getSupportedPreviewSizes();
         boolean below640x480 = currentSize.width < 640 && currentSize.height < 480;
         if (!MediaUtil.isPreviewSizeAvailable(currentSize.width,  currentSize.height, availableSizes) || below640x480 || Build.DEVICE.equals("flo")) {
            if (MediaUtil.isPreviewSizeAvailable(640,  480, availableSizes)) {
               params.setPreviewSize(640, 480);
               camera.setParameters(params);
            } else if (availableSizes.size() > 0){
               // just set to the first available
               params.setPreviewSize(availableSizes.get(0).width, availableSizes.get(0).height);
               camera.setParameters(params);
            }
         }      
        } 
      catch (Exception ex) {}
   }
       
	/**
	 * One tick of the main loop; the first tick also handles launch intents. Until the GL view
	 * reports 100 percent and no startup decode is pending, each tick shows the loading bar, and
	 * after that update() runs. Removing pending callbacks before reposting keeps a single chain
	 * alive even when initCamera or switchCamera posts run() while a tick is already scheduled.
	 */
	public void run() {
      if (mFirstRun) {
         firstRun();
      }
      
      if (mGlView.getProgress() >= 100 && !mShowProgressBar) {
         update(); 
     } else { 
         updateLoad();
     }
     
     // the update loop, approx 20 fps = 50 ms
     if (!isFinishing() && !mIsPaused)  {
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, UPDATE_PERIOD);
     }  
   }
   
   /**
    * Runs on the first tick, after enableUI, so intent handling can use the views and the effect
    * list; mFirstRun is cleared only after all three checks.
    */
   private void firstRun() {
      checkSendIntent();
      checkImageCaptureIntent();
      checkNfcIntent();
      mFirstRun = false; 
      // disable videos for image capture
      if (isImageCaptureIntent()) {
         mUiView.setVideoSupported(false);         
      }      
   }
	
	/**
	 * Starts decoding a pending image with the progress bar forced on. Because setCurrentImage
	 * sets mGalleryImageSet, later loading ticks do not start another decode. Meanwhile rendering
	 * stays off and the bar mirrors the GL view's progress.
	 */
	private void updateLoad() {
	   if ( mCurrentImage != null && !mGalleryImageSet) {
	      setCurrentImage(mCurrentImage, true);
	   }
   
	   HardwareEncoder.getInstance();
      mUiView.setRenderingEnabled(false);
      mProgressBarLayout.setVisibility(View.VISIBLE);
      mProgressBar.setMax(100);      
      mProgressBar.setProgress(mGlView.getProgress());
	}
	
	protected void update() {
	   // Start the preview here instead of onResume otherwise the last image stays stretched as the preview size changes
      if(mCamera != null && !mPreviewStarted && (mState.isInCameraMode() || mState.isInVideoMode())) {
         startPreview(mCamera);
      }
      
      // Loading is finished once update() runs, so the loading wake lock is dropped here.
      if (mLoadingWakeLock.isHeld()) {
         mLoadingWakeLock.release();
      }
      
      mProgressBarLayout.setVisibility(View.INVISIBLE);
      mUiView.setRenderingEnabled(true);          
      // Share is offered while a latest picture or video location exists; cancelPostSave clears
      // both.
      mUiView.setShareMediaEnabled(mLatestPictureLocation != null || mLatestVideoLocation != null);
      mUiView.setResumeButtonEnabled(isInPostSaveState());
      mUiView.setSwitchModeButtonVisible(!mState.isInGalleryMode() && !isInPostSaveState() && !mRecording && !mSavingVideo && !mTakingPicture);
      
      // The timer advances 0.05 s per 50 ms tick, so saved media stays static for about 200 ticks
      // before cancelPostSave ends it. resumePreview jumps the timer to 10, so the next tick
      // passes the limit.
      if (mPostSaveTimer >= 0) {
         mPostSaveTimer += UPDATE_PERIOD / 1000.0f;
         if (mPostSaveTimer > MEDIA_STATIC_TIME) {
            cancelPostSave();
         }
      }
		
      // this code makes the record button flash while recording
      if (mRecording || mSavingVideo) {
         // The timer adds 50 ms per tick and toggles the record button once it passes 400, which
         // is the ninth tick, so the button changes state every 450 ms.
         mRecordingTimer += UPDATE_PERIOD;
         if (mRecordingTimer > RECORDING_FLASH_PERIOD) {
            mRecordingTimer = 0;
            mUiView.setRecordButtonState(!mUiView.isRecordButtonFlashing(), mSavingVideo);            
         }
      }		
	}
	
	/**
	 * Leaving the post-save state also drops the latest media locations, which disables sharing on
	 * the next update().
	 */
	void cancelPostSave() {
	   mPostSaveTimer = -1.0f;
      mLatestPictureLocation = null;
      mLatestVideoLocation = null;
	}
   
   /**
    * A shared image arrives as the stream extra of a send intent and is queued like a picked
    * image, with the pick request code so that processImageIntent accepts it.
    */
   void checkSendIntent() {
      Intent intent = getIntent();
      if (intent != null && intent.getAction() != null) {         
         if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
               if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                  Uri uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
                  if (uri != null) {
                     processImageIntent(ACTIVITY_PICK_REQUEST_CODE, uri);
                  }       
               }
            }
         }
      }
   }
   
   /**
    * For an image-capture request, the output extra becomes mPresetPictureUri, which makes
    * onSavePicture set a result and finish and lets getPicturePath save to it. An extra of another
    * type is logged and ignored.
    */
   void checkImageCaptureIntent() {
      Intent intent = getIntent();
      if (intent != null && intent.getAction() != null) {         
         if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
               if (bundle.containsKey(MediaStore.EXTRA_OUTPUT)) {
                  try {
                     mPresetPictureUri = (Uri)bundle.get(MediaStore.EXTRA_OUTPUT);
                  } catch (ClassCastException e) {
                     Log.logi("Output data was not a URI");
                  }         
               }
            }
         }
      }
   }
   
   /**
    * Applies an effect index plus three regular and three extra values delivered through NFC at
    * launch, then invalidates that data so it is applied only once. setCurrentEffect(int) ignores
    * an out-of-range index, and in that case the values go to the effect that was already current.
    */
   void checkNfcIntent() {
      if (mNfcManager != null && mNfcManager.getStartupEffect() != -1) {
         setCurrentEffect(mNfcManager.getStartupEffect());  

         Effect effect = mEffects.get(mCurrentEffect);
         effect.setValue(0, mNfcManager.getStartupEffectValue(0));
         effect.setValue(1, mNfcManager.getStartupEffectValue(1));
         effect.setValue(2, mNfcManager.getStartupEffectValue(2));
         
         effect.setExtraValue(0, mNfcManager.getExtraStartupEffectValue(0));
         effect.setExtraValue(1, mNfcManager.getExtraStartupEffectValue(1));
         effect.setExtraValue(2, mNfcManager.getExtraStartupEffectValue(2));

         mGlView.setCurrentEffect(effect);      
         mNfcManager.invalidateStartupData();
      }      
   }
         
	/**
	 * The preview is marked started before the attempt, so a failure shows a fatal dialog instead
	 * of being retried on every tick. From Froyo on, frames arrive in preallocated buffers that go
	 * back to the camera through addCallbackBuffer; the camera fills only buffers it has been
	 * given.
	 */
	void startPreview(Camera camera) {
	   mPreviewStarted  = true;
	   try {
	      mCamera.setPreviewDisplay(mPreviewHolder);
	      mCamera.startPreview();
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mCamera.setPreviewCallbackWithBuffer(this);
            initPreviewBuffers();
	      } else {
            mCamera.setPreviewCallback(this);
	      }
	   } 
	   catch (Exception ex) {
	      mErrorDialog = mFeedbackManager.showFatalErrorDialog(R.string.camera_preview_error_title, R.string.camera_error_details);
	   }
	}

   public void onShutter() { } 

   /**
    * Frames go straight back to the buffer queue when nothing shows the live preview: in gallery
    * mode, during the static post-save display, or while a video is being saved. Otherwise the GL
    * view receives the buffer.
    */
   public void onPreviewFrame(byte[] data, Camera camera) {
      if( data != null ) {
        if (!(mState.isInCameraMode() || mState.isInVideoMode()) || isInPostSaveState() || mSavingVideo) {
           recyclePreviewBuffer(data);
        } else {         
           mGlView.setPreviewData(data);
        }
     }  
   }      
   
   /**
    * The post-save state is any timer value other than exactly -1; every write of the inactive
    * state uses -1, so the float equality holds.
    */
   private boolean isInPostSaveState() {
      return mPostSaveTimer != -1.0f;
   }
   
   /**
    * The JPEG bytes from the camera become the GL view's image, and the GL view is then asked to
    * take the picture. The preview callback that takePicture cleared is installed again when
    * onSavingPictureDone restarts the preview.
    */
   public void onPictureTaken(byte[] data, Camera camera) {      
      if (data != null) {
         mGlView.setImageData(new Image(data, false, 0));
         mGlView.takePicture();
      }
   }

   /**
    * The camera and centre keys trigger the current action, the volume and zoom keys step the zoom
    * by one, and left and right step through the effects. The menu key toggles the menu and still
    * passes to the default handler. The back key is consumed, in this order, to hold off while a
    * video saves, to close an open menu, to leave gallery mode when a camera exists, or to stop
    * recording; otherwise it falls through to the default handling.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {      
      if (mUiView != null) {         
         if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            action(); 
            return true;
         }      
         else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            modifyZoomLevel(1);            
            return true;
         }
         else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            modifyZoomLevel(-1);            
            return true;
         }
         else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            previousEffect();            
            return true;
         }
         else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            nextEffect();            
            return true;
         }
         else if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuKey();
         }
         else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSavingVideo) {
               return true;
            } else  if (mState.isInCameraMode() && mState.isMenuActive()) {
               deactivateCameraMenu();               
               return true;
            } else if (mState.isInVideoMode() && mState.isMenuActive()) {
               deactivateVideoMenu();               
               return true;
            } else if (mState.isInGalleryMode() && mCamera != null) {
               activateCameraMode();               
               return true;
            } else if (mRecording) {
               stopRecording();
               return true;
            } else if (Sku.SKU.showPromoDialog()) {
               // Counts the back presses that reach this point in shared preferences. On the 3rd,
               // 50th and 200th such press the promo dialog replaces the normal back action, and
               // the count keeps growing afterwards.
               int count = MediaUtil.getSharedPreferences(this).getInt("UsageCount", 0);
               SharedPreferences.Editor editor =  MediaUtil.getSharedPreferences(this).edit();
               count++;
               editor.putInt("UsageCount", count);
               editor.commit();
               if (count == 3 || count == 50 || count == 200) {
                  showPromoDialog();
                  return true;
               }
            }
         }
      }
      
      return super.onKeyDown(keyCode, event);
   }
   
   /**
    * OK opens the URL from Sku.SKU.getDevUrl in a viewer and ignores a missing handler; cancel
    * finishes the activity, completing the back press the dialog interrupted.
    */
   public void showPromoDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.icon);
      builder.setTitle(R.string.promo_dialog_title);
      builder.setMessage(R.string.promo_dialog_text);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              try {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(Sku.SKU.getDevUrl()));
                  startActivity(intent);
              } catch (ActivityNotFoundException ex) {
                  ex.printStackTrace();
              }
          }
      });
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              finish();
          }
      });
      builder.show();
   }
   
   /**
    * Steps back through the effect list with wraparound; for example, index 0 of 5 effects goes to
    * 4. It does nothing during a capture or while the plain effect shows a filtered image, and
    * otherwise ends any post-save display first.
    */
   public void previousEffect() {
      if (!mTakingPicture) {
         if (mGlView.getCurrentEffect() != mPlainEffect) {
            cancelPostSave();
            mCurrentEffect--;
            if (mCurrentEffect < 0) {
               mCurrentEffect = mEffects.size() - 1;
            }
             
            setCurrentEffect(mEffects.get(mCurrentEffect));            
         }
      }
   }
   
   /**
    * Mirror of previousEffect; for example, index 4 of 5 effects wraps to 0.
    */
   public void nextEffect() { 
      if (!mTakingPicture) {
         if (mGlView.getCurrentEffect() != mPlainEffect) {
            cancelPostSave();
            mCurrentEffect++;
            if (mCurrentEffect >= mEffects.size()) {
               mCurrentEffect = 0;
            }
            
            setCurrentEffect(mEffects.get(mCurrentEffect));            
         }
      }
   }
   
   /**
    * Toggles the menu of the current mode and leaves video mode alone while a video saves; gallery
    * mode has no menu here.
    */
   public void onMenuKey() {
      if (mState.isInCameraMode()) {
         if (mState.isMenuActive()) {
            deactivateCameraMenu();
         } else {
            activateCameraMenu();
         }
      } 
      
      if (mState.isInVideoMode() && !mSavingVideo) {
         if (mState.isMenuActive()) {
            deactivateVideoMenu();
         } else {
            activateVideoMenu();
         }
      }
   }   
   
   public void onGlInited() {      
      // Applies the picture size again once the GL view has initialised.
      if (mCamera != null) {
         setPictureSize(mCamera);
      }
   }
   
   /**
    * Sends one effect to both the sliders and the renderer, so the two always show the same
    * effect.
    */
   private void setCurrentEffect(Effect effect) {
      mUiView.updateEffectSliders(effect, mState.getExtraSettingsActive());      
      mGlView.setCurrentEffect(effect);
   }
   
   /**
    * An out-of-range index is ignored and leaves the current effect in place.
    */
   public void setCurrentEffect(int effect) {
      if (effect >= 0 && effect < mEffects.size()) {
         mCurrentEffect = effect;
         setCurrentEffect(mEffects.get(mCurrentEffect));
      }
   }
   
   /**
    * Writes a slider value into the current effect's regular or extra values, depending on which
    * page is active, and ends any post-save display because the shown image no longer matches the
    * saved one.
    */
   public void updateEffectValue(int control, float value) {
      cancelPostSave();      
      Effect effect = mEffects.get(mCurrentEffect);
      if (mState.getExtraSettingsActive()) {
         effect.setExtraValue(control, value);
      }
      else {
         effect.setValue(control, value);
      }
      mUiView.updateEffectValues(effect, mState.getExtraSettingsActive());
      mGlView.setCurrentEffect(effect);
   }
   
   /**
    * Flash is offered only when the camera lists both the on and off modes; a null list means no
    * flash.
    */
   public boolean isFlashSupported(Camera camera) {
      List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
      if (supportedFlashModes != null) {
         if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) &&
            supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            return true;
         }
      }
      return false;
   }

   public boolean isZoomSupported(Camera camera) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
         return camera.getParameters().isZoomSupported();
      }
      return false;
   }
      
   /**
    * In video mode the action toggles recording; in camera and gallery modes it takes a picture.
    */
   public void action() {
      if (mState.isInVideoMode()) {
         if  (mRecording) {
            stopRecording();
         } else {
            startRecording();
         }
      } else {
         takePicture(); 
      }
   }
   
   /**
    * Ignored while a capture runs or while a saved item is still shown. In gallery mode the click
    * plays here and the GL view captures the loaded image. In camera mode a running preview is
    * needed: the frame callback is cleared and this activity is passed as shutter and JPEG
    * callback, so onPictureTaken continues the flow.
    */
   private void takePicture() {
      if (!mTakingPicture) {
         if (!isInPostSaveState()) {
            if (mState.isInGalleryMode()) {   
               mUiView.setSwitchModeButtonVisible(false);
               mTakingPicture = true;
               if (mMediaPlayer != null) {
                  mMediaPlayer.seekTo(0);
                  mMediaPlayer.start();
               }
               mGlView.takePicture();
            } else if(mCamera != null && mPreviewStarted) {
               mUiView.setSwitchModeButtonVisible(false);
               mTakingPicture = true;
               mCamera.setPreviewCallback(null);            
               mCamera.takePicture(this, null, this);
            }            
         }
      }
   }
   
   // optional override for handling start recording event
   protected void onStartRecording() { }
   
   // optional override for handling stop recording event
   protected void onStopRecording() { }
   
   /**
    * Starts native encoding to a new path with the configured video settings before the GL view
    * begins recording, and holds the recording wake lock until onSavingVideoDone. Ignored while a
    * previous video saves or a saved item is still shown.
    */
   private void startRecording() {
      if (!mSavingVideo) {
         if (!isInPostSaveState()) {
            mCurrentVideoPath = MediaUtil.getVideoPath();            
            mPostSaveTimer = -1.0f;
            
            mUiView.setSwitchModeButtonVisible(false);
            mUiView.setRecordButtonState(true, false);
            mRecordingTimer = 0;
            
            MediaUtil.VideoSettings settings = MediaUtil.getVideoSettings();
            NativeLib.beginEncoding(mCurrentVideoPath, settings.getWidth(), settings.getHeight(), 
                                    settings.getBitrate(), settings.getSamplerate(), settings.getAudioBitrate(),
                                    MediaUtil.isHardwareVideoEncoding());
            mRecording = true;
            mGlView.startRecording(mState.isAudioEnabled());
            Log.logi("Start recording at: " + settings.getWidth() + "x" + settings.getHeight() + " - " + settings.getBitrate());
                        
            mRecordingWakeLock.acquire();
            onStartRecording();
         }
      }
   } 
   
   /**
    * Moves into the saving phase; the GL view ends the recording and the flow continues in
    * onSavingVideoDone. Calling it when not recording, as onPause does, has no effect.
    */
   private void stopRecording() {
      if (!mSavingVideo) {            
         if (mRecording) {
            mSavingVideo = true;
            mRecording = false;
            mGlView.endRecording();
            mUiView.setSavingVideo(true, mState.isMenuActive(), true);    
            onStopRecording();
         }
      }
   }
   
   /**
    * Ends the saving phase, starts the static post-save display at 0, and registers the new file
    * with the media store so the video can be shared.
    */
   public void onSavingVideoDone() {      
      if (mRecordingWakeLock.isHeld()) {
         mRecordingWakeLock.release();
      }
      mSavingVideo = false;
      mPostSaveTimer = 0.0f; // set time to trigger static at this point         
      mUiView.setRecordButtonState(false, false);
      mUiView.setSavingVideo(false, mState.isMenuActive(), true);

      if (mCurrentVideoPath != null) {
         mLatestVideoLocation = MediaUtil.insertVideoEntry(this, mCurrentVideoPath);
         FileScanner.scanFile(this, mCurrentVideoPath);
         MediaUtil.conditionalMediaStoreRescan(this);
      }
   }
   
   /**
    * Restores the defaults of the current effect, then redraws the sliders and the view.
    */
   public void resetEffectValues() {
      cancelPostSave();      
      Effect effect = mEffects.get(mCurrentEffect);
      effect.reset();      
      mUiView.updateEffectSliders(effect, mState.getExtraSettingsActive());             
      mGlView.setCurrentEffect(effect);
      mGlView.invalidate();
   }   
    
   public void onSavePicture(String path) {      
      // For an image-capture request with a preset output, the activity returns RESULT_OK and
      // finishes instead of adding a media store entry. A content output gets the saved file's
      // bytes, and RESULT_CANCELED if they can't be written there.
      if (mPresetPictureUri == null) {
         mLatestPictureLocation = MediaUtil.insertPictureEntry(this, path);
      } else {         
         int result = RESULT_OK;
         if (ContentResolver.SCHEME_CONTENT.equals(mPresetPictureUri.getScheme())) {
            result = copyToPresetUri(path) ? RESULT_OK : RESULT_CANCELED;
         }
         setResult(result);
         finish();
      }
      // Message 1002 is sent in both branches, including when the activity is finishing.
      mHandler.sendEmptyMessage(1002);
   }      
   
   /**
    * Saves straight to the caller's file URI only when its canonical path lies outside this app's
    * data directory. Content URIs and all other paths use the default picture path; a content URI
    * gets the bytes later in copyToPresetUri.
    */
   public String getPicturePath() {
      if (mPresetPictureUri != null && mPresetPictureUri.toString().startsWith("file://")) {
         String path = mPresetPictureUri.getPath();
         if (path != null && isOutsideAppData(path)) {
            return path;
         }
      }
      return MediaUtil.getPicturePath();
   }
   
   /**
    * Copies the saved file into the content URI in 8 KB chunks and deletes the local file only
    * after a full copy; on an IOException it returns false and the file stays.
    */
   private boolean copyToPresetUri(String path) {
      File file = new File(path);
      try (InputStream in = new FileInputStream(file);
           OutputStream out = getContentResolver().openOutputStream(mPresetPictureUri)) {
         byte[] buffer = new byte[8192];
         for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
         }
      } catch (IOException e) {
         return false;
      }
      file.delete();
      return true;
   }
   
   /**
    * Resolves both paths canonically, so links and dot segments are followed before comparing. For
    * a data directory D, both D and D/files/x give false, while D2/x gives true because the check
    * requires D followed by a separator; a path that cannot be resolved gives false.
    */
   private boolean isOutsideAppData(String path) {
      try {
         String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
         String target = new File(path).getCanonicalPath();
         return !target.equals(dataDir) && !target.startsWith(dataDir + File.separator);
      } catch (IOException e) {
         return false;
      }
   }
   
   /**
    * A camera-mode capture starts the post-save display and restarts the preview, which the camera
    * stops for a still capture; a gallery capture only clears the capture flag.
    */
   public void onSavingPictureDone() {
      mTakingPicture = false;      
      if (mCamera != null) {
         if (mState.isInCameraMode()) {
            mPostSaveTimer = 0.0f; // set time to trigger static at this point
            startPreview(mCamera);
         }         
      }
      MediaUtil.conditionalMediaStoreRescan(this);
   }
   
   /**
    * A picture takes precedence when both a picture location and a video location are set.
    */
   public void shareLatestMedia()   {
      if (mLatestPictureLocation != null) {
         mSharingWrapper.shareItem(this, SharingWrapper.ItemType.IMAGE, mLatestPictureLocation, getCurrentEffectName());         
      } else if (mLatestVideoLocation != null) {
         mSharingWrapper.shareItem(this, SharingWrapper.ItemType.VIDEO, mLatestVideoLocation, getCurrentEffectName());
      }
   }
   
   public void printLatestPicture()  {
   }   
   
   public void managePrints() {
   }
   
   public String getCurrentEffectName() {
      return mEffects.get(mCurrentEffect).getName();
   }
   
   /**
    * Setting the timer to the limit makes the next update() tick exceed it and call
    * cancelPostSave, which ends the static display.
    */
   public void resumePreview() {
      mPostSaveTimer = MEDIA_STATIC_TIME;
   }
   
   /**
    * Touches inside the central box, 10 to 70 percent of the width and 20 to 80 percent of the
    * height, track a horizontal swipe. A release more than 5 percent of the width to the right of
    * the press selects the previous effect, and one to the left selects the next. With width 1000,
    * a press at 300 and a release at 360 passes 350, so the effect goes back one. Touching outside
    * the box sets the press position to -1, cancelling the swipe. Every overlay event is also
    * passed to the UI view in raw screen coordinates.
    */
   public boolean onTouch(View view, MotionEvent event) {      
      // is the touch event within our preview area (give some slop for the repeat zoom buttons
      float minX = mGlView.getWidth() * 0.1f;
      float minY = mGlView.getHeight() * 0.2f;
      float maxX = mGlView.getWidth() * 0.7f;
      float maxY = mGlView.getHeight() * 0.8f;
      float x = event.getX();
      float y = event.getY();
      
      if (x > minX && x < maxX && y > minY && y < maxY) {
           if (event.getAction() == MotionEvent.ACTION_DOWN)
           {
               mLastDownX = x;
           }
           if (event.getAction() == MotionEvent.ACTION_UP)
           {
               if (mLastDownX != -1)
               {
                  // check for change effect swipe gesture
                  float margin = mGlView.getWidth() * 0.05f;  // 5% of the width
                  if (x > (mLastDownX + margin))
                  {
                      previousEffect();
                  }
                  else if (x < (mLastDownX - margin))
                  {
                      nextEffect();
                  }
               }
           }                    
      } else {
          mLastDownX = -1;
      }
      
      boolean swallowed = true;
      if(view == mUiView) {
         mUiView.onTouch(event.getRawX(), event.getRawY(), event.getAction());                  
      } else {
         swallowed = false;
      }      
      
      return swallowed;
   }
   
   /**
    * Override to supply another effect list; index 0 is read from it right away by initResources.
    */
   protected void initEffectList() {
      mEffects = new EffectList();
   }
   
   /**
    * Pushes the textures and the current effect to whichever views exist; it runs from enableUI
    * and on every resume.
    */
   void initResources() {
      if (mUiView != null) {
         mUiView.updateEffectSliders(mEffects.get(mCurrentEffect), mState.getExtraSettingsActive());   
      }

      if (mGlView != null) {
         mGlView.setTextures(TextureList.buildTextureList());
         mGlView.setCurrentEffect(mEffects.get(mCurrentEffect));
      }
   }   
   
   /**
    * Nothing starts while an image decodes. In video mode, and only when not recording or saving,
    * the player opens the latest video or the video folder. In the other modes a chooser for any
    * image type opens, and its result returns to onActivityResult.
    */
   public void launchGallery() {
      if (mImageDecodeThread == null) {
         if (mState.isInVideoMode()) {
            if (!mRecording && !mSavingVideo) {
               if (mLatestVideoLocation != null) {
                  MediaUtil.launchVideoPlayer(this, mSharingWrapper.getClass(), mLatestVideoLocation.getPath());
               } else {
                  MediaUtil.launchVideoPlayer(this, mSharingWrapper.getClass(), MediaUtil.getVideoFolder());
               }
            }
         } else {
             try {
                 Intent photoPickerIntent = new Intent();
                 photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                 photoPickerIntent.setType("image/*");
                 startActivityForResult(Intent.createChooser(photoPickerIntent, null), ACTIVITY_PICK_REQUEST_CODE);
             } catch (Exception ex) {
                 // there's no gallery app installed
             }
         }
      }
   }
   
   /**
    * Stopping the preview also stops live frames from reaching the GL view, and any post-save
    * display is dropped.
    */
   public void activateGalleryMode() {
      mUiView.activateGalleryMode();
      mState.setMode(1);
      
      if (mCamera != null) {
         mCamera.stopPreview();
         mPreviewStarted = false;
         mPostSaveTimer = -1f;
      }
   }
   
   /**
    * Restarts the preview, switches to mode 0, makes the extra values available again and
    * reapplies the current effect, replacing the plain effect a filtered image may have set; the
    * gallery image is then forgotten.
    */
   public void activateCameraMode() {
      if (mCamera != null) {
         startPreview(mCamera);
      }
      mState.setMode(0);
      mUiView.activateCameraMode();
      mUiView.setExtraEffectValuesAvailable(true);
      setCurrentEffect(mEffects.get(mCurrentEffect));
           
      cancelPostSave();
      mCurrentImage = null;      
   }

   /**
    * Entering video mode clears the latest media and the post-save state, so no earlier picture
    * can be shared or kept static.
    */
   public void activateVideoMode() {
      mLatestPictureLocation = null;
      mLatestVideoLocation = null;
      mCurrentVideoPath = null;
      mPostSaveTimer = -1f;
      
      mUiView.activateVideoMode();
      mState.setMode(2);
   }
   
   public void activateCameraMenu() {
      mUiView.activateCameraMenu();
      mState.setMenuActive(true);
   }
   
   public void activateVideoMenu() {
      mUiView.activateVideoMenu();
      mState.setMenuActive(true);
   }
   
   public void deactivateCameraMenu() {
      mUiView.activateCameraMode();      
      mState.setMenuActive(false);
   }
   
   public void deactivateVideoMenu() {
      mUiView.activateVideoMode();
      mState.setMenuActive(false);      
   }
   
   public void contactUs() {
      String subject = Util.getApplicationInfo(this) + " Comments";
      String body = "Please give us your comments\n\nDevice: " + Util.getPhoneInfo();
      Util.sendEmail(this, CONTACT_EMAIL, subject, body);
   }
   
   public void showSettings() {
      Intent intent = new Intent();
      intent.setClass(this, SettingsActivity.class);        
      startActivity(intent);
   }
   
   public void showInfo() {
      MediaUtil.showInfoDialog(this);
   }
   
   /**
    * Mode 2 (video) switches to camera mode, and both camera and gallery modes switch to video.
    */
   public void switchMode() {
      if (mState.getMode() == 2) {
         activateCameraMode();
      } else {
         activateVideoMode();
      }
   }
   
   public void switchSettings() {
      mState.switchExtraSettings();
      mUiView.setExtraSettingsActive(mEffects.get(mCurrentEffect), mState.getExtraSettingsActive());      
   }
   
   /**
    * Advances the flash mode in State, then applies it to the overlay and to the open camera.
    */
   public void cycleFlashMode() {
      mState.cycleFlashMode();
      mUiView.setFlashMode(mState.getFlashMode());
      if (mCamera != null) {
         Parameters param = mCamera.getParameters();
         param.setFlashMode(mState.getFlashMode());
         mCamera.setParameters(param);
      }
   }
   
   /**
    * State computes the new zoom level from the camera and the delta before it is applied; camera
    * errors are ignored and leave the zoom as it was.
    */
   public void modifyZoomLevel(int delta) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
         try {
            if (mCamera != null && isZoomSupported(mCamera)) {
               mState.modifyZoomLevel(mCamera, delta);
               Parameters param = mCamera.getParameters();
               param.setZoom(mState.getZoomLevel());
               mCamera.setParameters(param);
            }
         } catch (RuntimeException ex) { }
      }
   }
   
   /**
    * Runs only when idle. State flips the camera id, the old camera is released, and initCamera
    * opens the other one and posts run(), whose next update() starts the new preview.
    */
   public void switchCamera() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
         if (!mTakingPicture && !mRecording && !mSavingVideo && !isInPostSaveState()) {
            mState.switchCamera();
            releaseCamera();
           
            initCamera(mState.getCurrentCamera());            
         }
      }      
   }
      
   /**
    * Picked images are queued for decoding, and every result also goes to the sharing wrapper,
    * which may have started an activity of its own.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == ACTIVITY_PICK_REQUEST_CODE) {
         if (data != null && data.getData() != null) {
            processImageIntent(requestCode, data.getData());
         }
      }
      mSharingWrapper.onActivityResult(this, requestCode, resultCode, data);
   }
   
   /**
    * Rescans the gallery list so that the next and previous image actions work around the new
    * image, then queues the image with mGalleryImageSet cleared.
    */
   private void processImageIntent(int requestCode, Uri uri) {
      mImageLoader.scanImages(this);     
      Log.logi("Processing image intent");
      if (requestCode == ACTIVITY_PICK_REQUEST_CODE && uri != null) {
         mCurrentImage = uri;
         mGalleryImageSet = false;
      }
   }
   
   /**
    * Only one decode runs at a time, so a call made while mImageDecodeThread is set is dropped. A
    * startup decode keeps the progress bar up until onImageLoaded, and camera mode switches to
    * gallery mode, which stops the preview.
    */
   private void setCurrentImage(Uri url, boolean isStartup) {   
      if (mImageDecodeThread == null) {
         Log.logr("Setting current image: " + url);
         mCurrentImage = url;
         mGalleryImageSet = true;
         mShowProgressBar = isStartup;
         mImageDecodeThread = new ImageDecodeThread(this, url);
         mImageDecodeThread.start();      
         
         if (mState.isInCameraMode()) {
            activateGalleryMode();
         }
      }       
   }   
      
   /**
    * A filtered image keeps its stored location, which enables sharing, and is shown with the
    * plain effect and locked controls; an unfiltered image gets the current effect and free
    * controls. A null image changes nothing.
    */
   public void setImageData(Image image) {
      Log.logi("Setting current image IMAGE");
           
      if (image != null) {
         mGlView.setImageData(image);
         // if we are already filtered don't allow saving the photo again        
         if (image.isFiltered()) {
            mLatestPictureLocation = image.getLocation();
         }
         else {
            mLatestPictureLocation = null;
         }
         if (image.isFiltered()) {
            setCurrentEffect(mPlainEffect);
         } else {
            setCurrentEffect(mEffects.get(mCurrentEffect));   
         }
         mUiView.setEffectControlsEnabled(!image.isFiltered());
         mUiView.setExtraEffectValuesAvailable(!image.isFiltered());
      }
   }
   
   /**
    * Points at a fixed file in the cache directory, so every call returns the same URI.
    */
   public Uri getTempImageUri() {
      return Uri.fromFile(new File(getCacheDir() + "/paper_artist_temp_image.dat"));            
   }
         
   public void nextImage() {
      // Skipped while a decode runs; the post-save state and the video share location are cleared
      // before the next scanned image is set.
      if (mImageDecodeThread == null) {
         mPostSaveTimer = -1.0f;
         mLatestVideoLocation = null;
               
         setCurrentImage(mImageLoader.getNextImage(mCurrentImage), false);
      }
   }
     
   public void previousImage() {
      // Same as nextImage but steps to the previous scanned image.
      if (mImageDecodeThread == null) {
         mPostSaveTimer = -1.0f;
         mLatestVideoLocation = null;
     
         setCurrentImage(mImageLoader.getPreviousImage(mCurrentImage), false);
      }
   }
   
   public int getCurrentEffect() { 
      return mCurrentEffect;
   }
   
   public float getEffectValue(int control) {
      return mEffects.get(mCurrentEffect).getValue(control);
   }
   
   public float getExtraEffectValue(int control) {
      return mEffects.get(mCurrentEffect).getExtraValue(control);
   }
   
   public MainThreadHandler getHandler() {
      return mHandler;
   }
   
   private boolean isImageCaptureIntent() {
      return mPresetPictureUri != null;
   }
   
   public Image loadImage(Uri url) {
      Log.logi("Loading image: " + url);
      return mImageLoader.loadImage(this, url);
   }
   
   public void onImageLoaded(Image image) {
      // Clears the decode state, then posts message 1004 carrying the image to the handler, so the
      // views are updated on the main thread.
      mImageDecodeThread = null;
      mShowProgressBar = false;
      Message msg = new Message();
      msg.what = 1004;
      msg.obj = image;
      mHandler.sendMessage(msg);
   }
   
   public void updateImageDepth(Image image, Uri uri) {
      //nothing needed here
   }
   
   /**
    * Allocates two frame buffers sized from the preview format; for example, 640 by 480 at 12 bits
    * per pixel gives 460800 bytes each, and with two buffers the camera can fill one while the
    * other is in use.
    */
   public void initPreviewBuffers() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && mCamera != null) {
         Camera.Parameters parameters = mCamera.getParameters();
         int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
         int size = parameters.getPreviewSize().width * parameters.getPreviewSize().height * bitsPerPixel / 8;      
         for (int i = 0; i < 2; i ++) {
            try {
               mCamera.addCallbackBuffer(new byte[size]);
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }      
   }
   
   /**
    * Returns a frame buffer to the camera queue so it can be filled again; it does nothing once
    * the camera is released.
    */
   public void recyclePreviewBuffer(byte[] buffer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && mCamera != null) {
            mCamera.addCallbackBuffer(buffer);
       }
   }
}
