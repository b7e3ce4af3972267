/*
 * Stand-in for the GPU effect renderer view, which is not rebuilt here. It keeps what the activity hands it
 * and moves pictures, frames and callbacks along the real paths, but applies no effect to pixels: a saved
 * picture holds the shown image's JPEG bytes as they are, and a recorded frame is the preview frame as it is.
 */
package com.gallalia.papercamera.gl2view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.gallalia.papercamera.NativeLib;
import com.gallalia.papercamera.PaperCameraActivityBase;
import com.gallalia.papercamera.effect.Effect;
import com.gallalia.papercamera.image.Image;
import com.proxectos.shared.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2View extends GLSurfaceView implements GLSurfaceView.Renderer {
   private final PaperCameraActivityBase mActivity;
   private int mPreviewWidth, mPreviewHeight;
   private Effect mCurrentEffect = null;
   private int[] mTextures = null;
   private Bitmap[] mTextureBitmaps;
   private int mLoadedTextures = 0;
   private Image mImage = null;
   private boolean mRecording = false;

   public GL2View(Context context, AttributeSet attrs) {
      super(context, attrs);
      mActivity = (PaperCameraActivityBase) context;
      setEGLContextClientVersion(2);
      setRenderer(this);
   }

   public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
   }

   public void onDrawFrame(GL10 gl) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
   }

   public void setPreviewSize(int width, int height) {
      mPreviewWidth = width;
      mPreviewHeight = height;
   }

   public void setCurrentEffect(Effect effect) {
      mCurrentEffect = effect;
   }

   public Effect getCurrentEffect() {
      return mCurrentEffect;
   }

   // loads one texture per main-loop message, as the renderer does over its first frames
   public void setTextures(int[] textures) {
      mTextures = textures;
      mTextureBitmaps = new Bitmap[textures.length];
      mLoadedTextures = 0;
      mActivity.getHandler().post(() -> loadTexture(textures));
   }

   private void loadTexture(int[] textures) {
      if (textures != mTextures) {
         return; // replaced by a newer list
      }
      mTextureBitmaps[mLoadedTextures] = BitmapFactory.decodeResource(getResources(), textures[mLoadedTextures]);
      if (++mLoadedTextures < textures.length) {
         mActivity.getHandler().post(() -> loadTexture(textures));
      } else {
         Log.logi("Textures loaded, preview " + mPreviewWidth + "x" + mPreviewHeight);
         mActivity.getHandler().post(mActivity::onGlInited);
      }
   }

   public int getProgress() {
      return mTextures == null ? 0 : 100 * mLoadedTextures / mTextures.length;
   }

   public void setPreviewData(byte[] data) {
      if (mRecording) {
         NativeLib.encodeFrame(data);
      }
      // the frame is used: its buffer goes back to the camera
      mActivity.recyclePreviewBuffer(data);
   }

   public void setImageData(Image image) {
      mImage = image;
   }

   // saves the shown image at the activity's picture path
   public void takePicture() {
      String path = mActivity.getPicturePath();
      if (mImage != null) {
         try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(mImage.getData());
            out.close();
            mActivity.onSavePicture(path);
            return;
         } catch (IOException e) {
            Log.logr("Could not save picture: " + e);
         }
      }
      // the capture ends without a picture
      mActivity.getHandler().sendEmptyMessage(1002);
   }

   public void startRecording(boolean audio) {
      mRecording = true;
   }

   public void endRecording() {
      mRecording = false;
      NativeLib.endEncoding();
      mActivity.getHandler().post(mActivity::onSavingVideoDone);
   }
}
