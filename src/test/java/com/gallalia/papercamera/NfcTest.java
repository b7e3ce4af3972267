/*
 * Checks that an NDEF message of the app's MIME type starts the activity on the effect and values
 * it carries, and that the push callback offers the current effect. A payload is an effect index
 * followed by six values, separated by spaces. A payload with an index that is out of range or a
 * field that is malformed is also covered.
 */
package com.gallalia.papercamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcTest extends AppTest {
   private static Intent discovered(String payload) {
      // The record has an empty id, and its payload is the text as bytes.
      NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, NfcManager.MIME_TYPE.getBytes(), new byte[0], payload.getBytes());
      return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
         .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(new NdefRecord[] { record }) });
   }

   @Test
   public void startsOnTheSentEffectAndOffersTheCurrentOne() {
      // Only this test declares NFC hardware, which the push callback read below needs from
      // getDefaultAdapter.
      ShadowNfcAdapter.setNfcHardwareExists(true);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
      start(discovered("2 0.1 0.2 0.3 0.4 0.5 0.6"));
      assertEquals(2, mActivity.getCurrentEffect());
      assertEquals(0.1f, mActivity.getEffectValue(0), 0);
      assertEquals(0.6f, mActivity.getExtraEffectValue(2), 0);
      // Right moves from effect 2 to effect 3 before the pushed message is built.
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      // Calls the registered push callback directly, without any NFC event.
      NdefMessage pushed = shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).getNdefPushMessageCallback().createNdefMessage(null);
      // The pushed payload starts with the new index 3, and the whole text is pinned.
      assertEquals("3 0.3 0.4 0.6 0.5 0.5 0.5", new String(pushed.getRecords()[0].getPayload()));
   }

   @Test
   public void outOfRangeEffectGivesItsValuesToTheCurrentOne() {
      // Index 9 is out of range, so effect 0 stays current and takes the sent values.
      start(discovered("9 0.1 0.2 0.3 0.4 0.5 0.6"));
      assertEquals(0, mActivity.getCurrentEffect());
      assertEquals(0.1f, mActivity.getEffectValue(0), 0);
   }

   @Test
   public void malformedPayloadIsIgnored() {
      // The third field isn't a number, so the message is ignored and the values keep their
      // default of 0.5.
      start(discovered("2 0.1 x"));
      assertEquals(0, mActivity.getCurrentEffect());
      assertEquals(0.5f, mActivity.getEffectValue(0), 0);
   }
}
