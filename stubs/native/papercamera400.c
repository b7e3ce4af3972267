/*
 * Stand-in for the native core libpapercamera400 (GPU effects and the video encoder), which is not rebuilt
 * here. It keeps the invert flags, and its "encoder" writes each frame it is given raw to the video file,
 * one after the other: the file is not a compressed movie. A release build: isDebug() is false.
 */
#include <jni.h>
#include <stdio.h>

static jboolean invertPreview[2], invertPicture[2];
static FILE *video = NULL;
static jint videoSettings[5];

JNIEXPORT jboolean JNICALL Java_com_gallalia_papercamera_NativeLib_isDebug(JNIEnv *env, jclass cls) {
   return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gallalia_papercamera_NativeLib_setInvertPreview(JNIEnv *env, jclass cls, jboolean mirror, jboolean invert) {
   invertPreview[0] = mirror;
   invertPreview[1] = invert;
}

JNIEXPORT void JNICALL Java_com_gallalia_papercamera_NativeLib_setInvertPicture(JNIEnv *env, jclass cls, jboolean mirror, jboolean invert) {
   invertPicture[0] = mirror;
   invertPicture[1] = invert;
}

JNIEXPORT void JNICALL Java_com_gallalia_papercamera_NativeLib_beginEncoding(JNIEnv *env, jclass cls, jstring path,
      jint width, jint height, jint bitrate, jint samplerate, jint audioBitrate, jboolean hardware) {
   const char *name = (*env)->GetStringUTFChars(env, path, NULL);
   if (video != NULL) {
      fclose(video);
   }
   video = fopen(name, "wb");
   videoSettings[0] = width;
   videoSettings[1] = height;
   videoSettings[2] = bitrate;
   videoSettings[3] = samplerate;
   videoSettings[4] = audioBitrate;
   (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL Java_com_gallalia_papercamera_NativeLib_encodeFrame(JNIEnv *env, jclass cls, jbyteArray frame) {
   if (video != NULL) {
      jsize length = (*env)->GetArrayLength(env, frame);
      jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
      fwrite(data, 1, length, video);
      (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
   }
}

JNIEXPORT void JNICALL Java_com_gallalia_papercamera_NativeLib_endEncoding(JNIEnv *env, jclass cls) {
   if (video != NULL) {
      fclose(video);
      video = NULL;
   }
}
