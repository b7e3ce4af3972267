/*
 * Checks startup from the launcher: the progress layout shows until loading ends, then the camera
 * previews with a picture 640 wide and a top preview rate of 30 fps. Storage that isn't mounted,
 * or a camera that won't open, must end in a fatal dialog whose button finishes the activity.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {
   @Test
   public void startsFromLauncherIntent() {
      // Built without start() so that the progress can be checked before any tick.
      mActivity = Robolectric.buildActivity(PaperCameraActivityBase.class, launcher()).setup().get();
      View progressLayout = mActivity.findViewById(R.id.ProgressBarLayout);
      ProgressBar progress = mActivity.findViewById(R.id.ProgressBar);
      assertEquals(View.VISIBLE, progressLayout.getVisibility());
      // Loading hasn't finished right after setup, so the progress is below 100.
      assertTrue(progress.getProgress() < 100);

      tick(2);
      Camera.Parameters params = camera().getParameters();
      assertEquals(View.INVISIBLE, progressLayout.getVisibility());
      assertTrue(shadowOf(camera()).isPreviewing());
      assertEquals(640, params.getPictureSize().width);
      int[] fps = new int[2];
      params.getPreviewFpsRange(fps);
      // Preview fps ranges are in thousandths of a frame per second, so 30000 is 30 fps.
      assertEquals(30000, fps[1]);
      // Prints a one-line summary of the started state to the test output.
      System.out.println("Started: UI built (" + mActivity.findViewById(R.id.Overlay).getWidth() + " px wide overlay), camera "
                         + ShadowCamera.getLastOpenedCameraId() + " open, preview running: " + shadowOf(camera()).isPreviewing());
   }

   private void assertFatalDialog(int titleId) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(mActivity.getString(titleId), shadowOf(dialog).getTitle().toString());
      // Clicking the dialog's only button must finish the activity.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      tick(1);
      assertTrue(mActivity.isFinishing());
   }

   @Test
   public void unmountedStorageIsFatal() {
      // Overrides the mounted state set in setUpDevice before the activity starts.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      start(launcher());
      assertFatalDialog(R.string.sd_card_error_title);
   }

   @Test
   public void cameraThatFailsToOpenIsFatal() {
      // The camera feature is still declared, unlike the camera-less gallery case, so with no
      // camera at index 0 the open fails and the camera error dialog shows.
      ShadowCamera.clearCameraInfo();
      start(launcher());
      assertFatalDialog(R.string.camera_error_title);
   }
}
