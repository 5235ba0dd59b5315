/*
 * Imports a batch of log entries carried in an NFC NDEF message into the shared database, then
 * shows a success or decode-error text on screen. onCreate sets up the layout and a Handler that
 * copies msgText into the tvMsg view when it receives message code 109. onResume reads the
 * launching intent, parses the first record's payload as a JSON array, and writes every element
 * through MainActivity.db inside one transaction. MainActivity.db must already hold an opened
 * adapter before onResume runs.
 */
package ru.obrara.lokura.connection;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;

import ru.obrara.lokura.MainActivity;
import ru.obrara.lokura.R;
import ru.obrara.lokura.UtilsMain;

public class ReciveNfcHistoryActivity extends AppCompatActivity {
    private Activity ctx;
    private String msgText = "";
    private Handler mainHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtilsMain.changeLanguage(this );
         super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recive_nfc_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ctx = this;
        // Created without an explicit Looper, so it binds to the thread running onCreate (the main
        // thread), and handleMessage can touch the view; msgText is always assigned before the
        // message is sent.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both the success and the error path send code 109, so this branch is the only
                // place the result text reaches the screen.
                if (msg.what == 109) {
                    ((TextView) findViewById(R.id.tvMsg)).setText(msgText);
                }
            };};
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String action = intent.getAction();
        // onResume runs on every resume with the same intent, so one tag can be imported again;
        // addToLog matches on imei, bypass_id and datetime and updates existing rows, so a repeat
        // does not duplicate entries.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message, and below only its first record, is read; any further
            // messages or records are ignored.
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            // Tells the catch block whether a transaction was begun, so a parse failure before
            // startTransaction does not end a transaction that never started.
            boolean transactionOpen = false;
            try {
                // Bytes are decoded with the platform default charset. Each element must be an
                // object with string keys imei, bypass_id, markers_id, key and comment and an int
                // datetime; a missing key throws JSONException, which lands in the catch and
                // discards every row already added in this batch.
                JSONArray messageJSON = new JSONArray(new String(msg.getRecords()[0].getPayload()));
                MainActivity.db.startTransaction();
                transactionOpen = true;
                for (int i = 0; i < messageJSON.length(); i++) {
                    // Imported entries get empty pics and isSended 0, so they count as not yet
                    // sent.
                    MainActivity.db.addToLog(
                            messageJSON.getJSONObject(i).getString("imei"),
                            messageJSON.getJSONObject(i).getString("bypass_id"),
                            messageJSON.getJSONObject(i).getString("markers_id"),
                            messageJSON.getJSONObject(i).getString("key"),
                            messageJSON.getJSONObject(i).getString("comment"),
                            "",
                            0,
                            messageJSON.getJSONObject(i).getInt("datetime")
                    );
                }
                MainActivity.db.setTransactionSuccessful();
                // Cleared before endTransaction, so if endTransaction itself throws, the catch
                // does not end the transaction a second time.
                transactionOpen = false;
                MainActivity.db.endTransaction();
                msgText = getString(R.string.recived);
                mainHandler.obtainMessage(109).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                if (transactionOpen) {
                    // roll back the partially written batch
                    MainActivity.db.endTransaction();
                }
                msgText = getString(R.string.errorDecode);
                mainHandler.obtainMessage(109).sendToTarget();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate; it only closes this screen, and every
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
