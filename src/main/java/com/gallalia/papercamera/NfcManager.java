/*
 * Sends and receives the current effect settings over NFC. onResume reads a startup effect from an
 * NDEF_DISCOVERED intent and registers this object as the push callback, and createNdefMessage
 * writes the activity's current effect in the same text form. The getters hand the received values
 * to the activity until invalidateStartupData clears the effect. onResume must run before any
 * push, since createNdefMessage reads the activity stored there.
 */
package com.gallalia.papercamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;

import com.proxectos.shared.util.Log;

import java.nio.charset.StandardCharsets;

// Effect settings over NFC: one record of the app's mime type whose payload is the text
// "<effect> <value 0> <value 1> <value 2> <extra 0> <extra 1> <extra 2>".
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NfcManager implements NfcAdapter.CreateNdefMessageCallback {
   // the mime type in the manifest's NDEF_DISCOVERED filter
   public static final String MIME_TYPE = "application/com.gallalia.papercamera";

   private PaperCameraActivityBase mActivity;
   /**
    * -1 means no effect was received; the six values are zero until a message is read.
    */
   private int mStartupEffect = -1;
   private float[] mStartupValues = new float[6];

   public void onResume(Activity activity) {
      mActivity = (PaperCameraActivityBase) activity;
      Intent intent = activity.getIntent();
      // Only the first message is used, and readStartupData reads only that message's first
      // record.
      if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
         Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
         if (messages != null && messages.length > 0) {
            readStartupData((NdefMessage) messages[0]);
         }
      }
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter != null) {
         adapter.setNdefPushMessageCallback(this, activity);
      }
   }

   /**
    * Parses every value before assigning anything, so a payload with a missing part, a non-number
    * or no records throws inside the try and leaves the earlier startup state as it was. For
    * example, "2 0.5 0.5 0.5 0.1 0.2 0.3" gives effect 2, three values of 0.5 and extras 0.1, 0.2
    * and 0.3; parts after the seventh are ignored.
    */
   private void readStartupData(NdefMessage message) {
      try {
         String[] parts = new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8).split(" ");
         float[] values = new float[6];
         for (int i = 0; i < 6; ++i) {
            values[i] = Float.parseFloat(parts[i + 1]);
         }
         mStartupEffect = Integer.parseInt(parts[0]);
         mStartupValues = values;
      } catch (RuntimeException e) {
         Log.logr("Unreadable NFC effect data: " + e);
      }
   }

   public NdefMessage createNdefMessage(NfcEvent event) {
      StringBuilder text = new StringBuilder().append(mActivity.getCurrentEffect());
      // Writes the values for controls 0 to 2 and then the extras 0 to 2, the order in which
      // readStartupData puts them into slots 0 to 5.
      for (int i = 0; i < 3; ++i) {
         text.append(' ').append(mActivity.getEffectValue(i));
      }
      for (int i = 0; i < 3; ++i) {
         text.append(' ').append(mActivity.getExtraEffectValue(i));
      }
      // The record uses TNF_MIME_MEDIA with the app's mime type as its type and an empty id.
      NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME_TYPE.getBytes(StandardCharsets.US_ASCII),
                                         new byte[0], text.toString().getBytes(StandardCharsets.UTF_8));
      return new NdefMessage(new NdefRecord[] { record });
   }

   // -1 when no effect was sent
   public int getStartupEffect() {
      return mStartupEffect;
   }

   /**
    * control runs from 0 to 2; the extra getter reads slots 3 to 5 of the same array.
    */
   public float getStartupEffectValue(int control) {
      return mStartupValues[control];
   }

   public float getExtraStartupEffectValue(int control) {
      return mStartupValues[3 + control];
   }

   /**
    * Only the effect is reset; the stored values stay in place.
    */
   public void invalidateStartupData() {
      mStartupEffect = -1;
   }
}
