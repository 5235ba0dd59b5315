/*
 * Checks the screen that takes log entries beamed over NFC as a JSON array in a text/plain NDEF
 * record. A batch is stored only when every entry in it decodes, an entry already present is not
 * stored again, and the screen's message reports success or a decode error.
 */
package ru.obrara.lokura;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Test;

import ru.obrara.lokura.connection.ReciveNfcHistoryActivity;

import static org.junit.Assert.assertEquals;

public class ReciveNfcHistoryActivityTest extends RunningApp {

    /**
     * Builds the intent that a beam delivers and checks that the package manager routes it to
     * ReciveNfcHistoryActivity. It then opens that screen and returns its message text.
     */
    private String receive(String payload) {
        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createMime("text/plain", payload.getBytes()))});
        assertEquals(ReciveNfcHistoryActivity.class.getName(), app.getPackageManager().queryIntentActivities(beam, 0).get(0).activityInfo.name);
        return ((TextView) open(ReciveNfcHistoryActivity.class, beam).get().findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test
    public void beamedEntriesAreStoredOnceAndABadOneStoresNothing() {
        startMain();
        // %d takes the datetime, so the entries differ only in time; the first batch has two, 60
        // seconds apart.
        String entry = "{\"imei\":\"111\",\"bypass_id\":\"r9\",\"markers_id\":\"1\",\"key\":\"04:A1\",\"datetime\":%d,\"comment\":\"Main gate\"}";
        String beamed = "[" + String.format(entry, 1700000000) + "," + String.format(entry, 1700000060) + "]";
        assertEquals(main.getString(R.string.recived), receive(beamed));
        // The same batch received twice still leaves 2 entries, so duplicates are dropped.
        assertEquals(main.getString(R.string.recived), receive(beamed));
        assertEquals(2, log().length());
        assertEquals("04:A1", lastEntry().optString("key"));

        // The second element lacks the other fields. The whole batch is refused, and its valid
        // first entry is not stored either, so the count stays 2.
        String broken = "[" + String.format(entry, 1700000120) + ",{\"imei\":\"111\"}]";
        assertEquals(main.getString(R.string.errorDecode), receive(broken));
        assertEquals(main.getString(R.string.errorDecode), receive("not json"));
        assertEquals(2, log().length());
    }
}
