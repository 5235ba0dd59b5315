/*
 * Runs a patrol-round screen: the user starts and stops a round, NFC tags read during a round are
 * matched to marker names and written to a local log, and an SOS control sends text messages to
 * stored numbers. onCreate loads settings and language, then initViews binds listeners and
 * requests permissions, and init runs only when READ_PHONE_STATE is already granted or comes back
 * granted. init sets the device id, opens the database, shows the splash once and starts a
 * repeating upload timer. Shared state lives in static Values fields and in the static ctx, db and
 * mainHandler fields. onResume and onPause switch NFC foreground dispatch on and off, so tags
 * reach onNewIntent.
 */
package ru.obrara.lokura;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import ru.obrara.lokura.adapters.LogAdapter;
import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.db.DBadapter;
import ru.obrara.lokura.models.Values;

/**
 * Round state is kept in Values.isStarted and Values.bypass_id, and updateStatus enables or
 * disables the Start, Stop and Photo buttons to match it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance; the handler, intents and dialogs in this class use
     * it as their context.
     */
    public static MainActivity ctx;
    /**
     * Replaced on every init call, and the connection from an earlier init is closed before the
     * new one opens.
     */
    public static DBadapter db;
    /**
     * One inner array with eight technology class names, handed to enableForegroundDispatch
     * together with the intent filters in onResume.
     */
    private final String[][] techList = new String[][] { // массив типов тегов, которые распознает наше приложение
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may replace the
     * content view.
     */
    public static  Handler mainHandler;
    Runnable mRunnable;
    Handler mHandler = new Handler();
    /**
     * True while the log panel is up; onBackPressed then slides the panel down instead of leaving
     * the activity.
     */
    private boolean isLogShown;
    /**
     * Wall-clock milliseconds at ACTION_DOWN in hold mode, read again at ACTION_UP.
     */
    long startTime;

    /**
     * Lets the splash start at most once per activity instance, even though init can run again
     * after a language switch.
     */
    private boolean isSplashShown;
    /**
     * At most one timer is kept: init cancels any earlier one before creating a new one.
     */
    private Timer sendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, because the handler and listeners created below refer to ctx.
        ctx = this;

        //настройки
        Values.readSettings();
        // An empty language marks the first run; the system locale's code, for example "ru", is
        // stored so later starts skip this branch.
        if (Values.language.length() == 0) { //при первом запуске сразу ставим язык телефона
            Values.language = Resources.getSystem().getConfiguration().locale.getLanguage();
            Values.writeSettings();
        }
        // Applied before super.onCreate and setContentView, so the layout is inflated after the
        // chosen language is set.
        UtilsMain.changeLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //инициализация Crashlytics
        Fabric.with(this, new Crashlytics());
        // Message 112 switches the language. setContentView replaces every view, so initViews must run
        // again to bind listeners to the new views.
        mainHandler = new Handler(){ // сюда приходит сообщение о смене языка
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 112: // переключение языка
                        UtilsMain.changeLanguage(ctx);
                        setContentView(R.layout.activity_main);
                        initViews();
                    break;
                }
            }
        };
        initViews();
    }

    //инициализация главной
    private void initViews(){
        // Starting a round replaces this title with one that shows the device id.
        setTitle("ЛОКУРА (ver.10.0 scp)");

        //кнопка начать обход
        findViewById(R.id.llStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values.imei is set only by init, so Start does nothing until the phone-state
                // permission has been granted.
                if (Values.imei != null){
                    //устанавливаем признак запуска обхода
                    Values.isStarted = true;
                    // The timetable download runs on its own thread so the network call stays off
                    // the UI thread; the lines below do not wait for it to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //скачиваем тайм таблицу
                            Api api = new Api();
                            api.getTimetable(Values.imei, ctx);

                        }
                    }).start();
                    //изменяем хэдер
                    updateStatus();
                    MainActivity.this.setTitle("ЛОКУРА "+Values.imei);
                    //создаем в базе обход
                    Values.bypass_id = UtilsMain.generateGuid();
                    // Marker id "0" and an empty key mark a round event rather than a tag read.
                    UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", getString(R.string.startObhod), "", 0);
                }
            }
        });

        // Stop leaves bypass_id unchanged, so the stop entry carries the same id as the start
        // entry.
        findViewById(R.id.llStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //устанавливаем признак окончания обхода
                Values.isStarted = false;
                updateStatus();

                //добавляем в базу что обход завершен
                UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", getString(R.string.stopObhod), "", 0);
            }
        });
        // Photo is enabled only during a round, because updateStatus ties llPhoto to isStarted.
        findViewById(R.id.llPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.ctx, AddPhotoActivity.class));
            }
        });

        findViewById(R.id.llSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.ctx, SettingsActivity.class));
            }
        });

        //при удержании кнопки сос посылаем сигнал бедствия после исчезновения замка
        findViewById(R.id.btSos).setOnTouchListener(buttonOnTouchListener);
        // Wraps sendSos; in PIN mode the touch listener sets this field to null.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                sendSos();
            }
        };

        findViewById(R.id.rlLogBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideToDown();
            }
        });

        //показываем последние записи журнала
        findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogShown = true;
                // The panel is placed 400 px down and then animated to y 0, so it slides up into
                // view.
                findViewById(R.id.rlLog).setY(400);
                findViewById(R.id.rlLogBg).setVisibility(View.VISIBLE);
                findViewById(R.id.rlLog).animate().y(0);

                //отфильтруем записи с начала текущего дня
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // The current zone offset is subtracted from the midnight instant; at +3 h, 10 800
                // 000 ms is taken off, so the cutoff falls 3 h before that midnight instant.
                long offsetInMillis = cal.getTimeInMillis() - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
                // Dividing by 1000 turns milliseconds into seconds, and the cast to int drops the
                // remaining milliseconds before the value goes into the WHERE text.
                String filter = " WHERE datetime > " + (int) (offsetInMillis / 1000);
                JSONArray jArray = UtilsData.getLog(filter);


                //заливаем данные в адаптер
                GridView gvLog = findViewById(R.id.gvlog);
                // A new adapter is built on every tap, so the grid always shows the rows fetched
                // just above.
                LogAdapter la = new LogAdapter(ctx);
                la.setData(jArray, 108);
                gvLog.setAdapter(la);
            }
        });


        findViewById(R.id.rlLogHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideToDown();

            }
        });

        //проверяем доступ на работу с важными ответственными данными
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request with code 10, and the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.SEND_SMS,
                                Manifest.permission.INTERNET,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.NFC},
                        10);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.SEND_SMS,
                                Manifest.permission.INTERNET,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.NFC},
                        10);
            }
        } else {
            // Permission is already granted, so setup runs at once; initViews runs again after a
            // language switch, so init must cope with being called more than once.
            init();
        }

    }

    //инициализация
    private void init(){
        //получаем доступ к данным устройства
        Values.imei = getImei();
        //папка для сохранения фотографий
        Values.storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        //коннект к базе данных
        if (db != null) db.closeMain();
        // The previous DBadapter is closed on the line above before this one replaces it.
        MainActivity.db = new DBadapter(this);
        // The database is opened here and kept in the static db field, which the log view and
        // UtilsData use. A connection from an earlier init is closed first.
        db.openMain();

        //Показываем заставку при запуске программы
        if (!isSplashShown) {
            isSplashShown = true;
            // The splash opens on top of this activity, which stays underneath.
            startActivity(new Intent(ctx, SplashActivity.class));
        }

        //читаем настройки и т.д.
        Values.readSettings();
        // Settings were just read again, so the buttons reflect the saved round state.
        updateStatus();

        //автоматически раз в 30 секунд пытаемся послать данные
        if (sendTimer != null) sendTimer.cancel();
        // A cancelled Timer cannot accept new tasks, so a fresh one is created each time.
        sendTimer = new Timer();
        // Sending starts 30 000 ms after init and repeats every 30 000 ms on the Timer thread, not
        // the UI thread. The next init or onDestroy cancels it.
        sendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UtilsData.sendLog();
            }
        }, 30000, 30000);
    }

    /**
     * writeSettings runs first, so the current isStarted value is saved on every status change.
     */
    private void updateStatus(){
        Values.writeSettings();
        ImageView ivStart = findViewById(R.id.ivStart);
        ImageView ivStop = findViewById(R.id.ivStop);
        ImageView ivPhoto = findViewById(R.id.ivPhoto);
        LinearLayout llStart = findViewById(R.id.llStart);
        LinearLayout llStop = findViewById(R.id.llStop);
        LinearLayout llPhoto = findViewById(R.id.llPhoto);

        // During a round the Start icon is darkened and Stop and Photo are lit; when idle it is
        // the reverse, and the enabled flags below follow the same split.
        if (Values.isStarted) {
            ivStart.setImageResource(R.drawable.bt_start_dark);
            ivStop.setImageResource(R.drawable.bt_stop);
            ivPhoto.setImageResource(R.drawable.bt_photo);
        } else {
            ivStart.setImageResource(R.drawable.bt_start);
            ivStop.setImageResource(R.drawable.bt_stop_dark);
            ivPhoto.setImageResource(R.drawable.bt_photo_dark);
        }
        llStart.setEnabled(!Values.isStarted);
        llStop.setEnabled(Values.isStarted);
        llPhoto.setEnabled(Values.isStarted);
    }

    //при отпускании пальца плавно утаскиваем журнал вниз
    private void slideToDown() {
        // Cleared at the start of the slide, so a back press during the animation leaves the
        // activity.
        isLogShown = false;
        final RelativeLayout rlLog = findViewById(R.id.rlLog);

        // Moves the panel from its place down by 5.2 times its own height, along Y only.
        final Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        animation.setDuration(400);

        // Fill-after keeps the panel at the end position until onAnimationEnd clears the animation
        // and hides the dark background.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        rlLog.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                rlLog.clearAnimation();
                findViewById(R.id.rlLogBg).setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }


    private String getImei(){
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Needs READ_PHONE_STATE, which init's callers check, and may return null, for example on
        // devices without telephony.
        String deviceId = mngr.getDeviceId();

        if (deviceId == null){
            // Falls back to the Android ID, so Values.imei is usually non-null after init.
            deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // grantResults[0] belongs to SEND_SMS, the first permission requested. If it or
                // READ_PHONE_STATE, which getImei needs, is denied, the activity closes.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                    finish();
                } else {
                    // Runs the same setup that initViews runs when the permission was already
                    // granted.
                    init();
                }
                return;
            }
        }
    }

    //подключаемся к nfs и выключаем другие nfc reader-ы
    protected void onResume() {
        super.onResume();

        // SINGLE_TOP delivers the tag intent to this running instance through onNewIntent instead
        // of starting a new activity.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter ndef = new IntentFilter();
        ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter[] filters = new IntentFilter[] {ndef};

        // A null adapter means the device has no NFC hardware.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
        }
        else{
            // The warning appears only while Values.noNfcShown is false, and it is set before the
            // message is shown.
            if (!Values.noNfcShown) {
                Values.noNfcShown = true;
                UtilsMain.showMsgNoNfc(MainActivity.ctx);
            }
        }
    }

    //выключение nfs
    protected void onPause() {
        super.onPause();

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // Foreground dispatch is allowed only while the activity is resumed, so it is turned
            // off here and on again in onResume.
            adapter.disableForegroundDispatch(this);
        }

    }


    //обрабатываем событие когда преложуху сажают на другой интент
    protected void onNewIntent(Intent intent) {
        //если это событие nfс
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            //метку обрабатываем только во время обхода
            if (Values.isStarted) {
                String markerName;
                String markerId;
                // The tag UID bytes that the key string is built from.
                byte[] nfcId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                String markerKey = ByteArrayToHexString(nfcId);
                //по метке определяем имя точки обхода и его id
                ArrayList<String> l = UtilsData.getMarkersId(markerKey);
                // A match is read as a list with the id at index 0 and the name at index 1.
                if (l.size() > 0) {
                    markerId = l.get(0);
                    markerName = l.get(1);
                } else {
                    // An unknown tag is still logged, with its key and an empty marker id.
                    markerName = "Прочитана метка";
                    markerId = "";
                }

                //добавляем в базу распознанное значение
                UtilsData.addToLog(Values.imei, Values.bypass_id, markerId, markerKey, markerName, "", 0 );

                //выводим сообщение что метка распознана
                UtilsMain.showMsg(ctx, getString(R.string.nfcReaded));
            }
        }
    }

    //преобразует byte array в hex строку
    private String ByteArrayToHexString(byte[] inarray) {
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F"};
        ArrayList<String> l = new ArrayList<>();
        for (int j = 0; j < inarray.length; ++j) {
            // Masking makes the byte unsigned: (byte)0xA1 is -95 and becomes 161, giving a high
            // nibble of 10 ("A") and a low nibble of 1.
            int i = inarray[j] & 0xff;
            int i1 = i >> 4 & 0xf;
            int i2 = i & 0xf;
            l.add(hex[i1] + hex[i2]);
        }
        // ArrayList.toString gives "[04, A1, 3F]", and the replacements turn it into "04:A1:3F";
        // an empty array gives "".
        return l.toString().replace("[", "").replace("]", "").replace(", ",":");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendTimer != null) {
            // Stops the periodic upload once the activity is gone, and the field is then set to
            // null.
            sendTimer.cancel();
        }
        sendTimer = null;
    }

    Runnable timeRunnable;
    /**
     * The four entered PIN digits, one per input box; showMsgPin resets them to empty each time it
     * opens.
     */
    private String pin1 =  "";
    private String pin2 = "";
    private String pin3 = "";
    private String pin4 = "";
    private void sendSos(){
        //посылаем все сообщения из массива телефонов
        if (Values.sosNumbers.size() > 0) {
            for (int i = 0; i < Values.sosNumbers.size(); i++) {
                String phone = Values.sosNumbers.get(i);
                String message = getString(R.string.sosMsg);
                sendSMS(phone, message);
            }

            showMsgOk(getString(R.string.info), getString(R.string.sosSended));
        }
        else
            showMsgOk(getString(R.string.warning), getString(R.string.noSosNumbers));

    }


    private void sendSMS(String phoneNumber, String message)
    {
        SmsManager manager = SmsManager.getDefault();

        // Null sent and delivery intents mean the call reports no outcome back to this code.
        manager.sendTextMessage(phoneNumber, null, message, null, null);
    }


    /**
     * Returning true consumes the touch, so ACTION_UP for the same gesture also arrives here.
     */
    private View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Mode 103 asks for a PIN in a dialog on press and does not track the hold
                    // time.
                    if (Values.sosMode == 103) { //пин код
                        timeRunnable = null;

                        showMsgPin();
                    }
                    else if (Values.sosMode == 104) { //удержание 2 сек
                        ((TextView)findViewById(R.id.tvSos)).setText(getString(R.string.sosSending));
                        ((ImageView)findViewById(R.id.ivSos)).setImageResource(R.drawable.ic_lock_open);
                        // Hold mode shows the open lock and records when the press began.
                        startTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (Values.sosMode == 104) { //удержание 2 сек
                        ((TextView)findViewById(R.id.tvSos)).setText(getString(R.string.SOS));
                        ((ImageView)findViewById(R.id.ivSos)).setImageResource(R.drawable.ic_lock);

                        // Integer division truncates: a 1999 ms hold gives 1 and sends nothing,
                        // while 2000 ms gives 2 and sends.
                        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
                        if (elapsedSeconds >= 2) {
                            sendSos();
                        }
                    }
                    break;
            }

            return true;
        }
    };

    private void showMsgOk(String title, String msg){
        // Built on ctx, so it needs a live activity to show.
        final Dialog nag = new Dialog(MainActivity.ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_added);

        ((TextView)nag.findViewById(R.id.textView2)).setText(title);

        ((TextView)nag.findViewById(R.id.tvMsg)).setText(msg);

        TextView btYes = nag.findViewById(R.id.btYes);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nag.cancel();
            }
        });

        nag.show();
    }

    private void showMsgPin(){
        // Clearing the digits stops a previous dialog's entry from carrying over.
        pin1 =  "";
        pin2 = "";
        pin3 = "";
        pin4 = "";
        final Dialog nag = new Dialog(MainActivity.ctx, R.style.dialog);
        nag.setCancelable(true);
        nag.setContentView(R.layout.msg_pin);

        TextView btYes = nag.findViewById(R.id.btYes);
        TextView btNo = nag.findViewById(R.id.btNo);
        final EditText etNumber1 = nag.findViewById(R.id.etNumber1);
        final EditText etNumber2 = nag.findViewById(R.id.etNumber2);
        final EditText etNumber3 = nag.findViewById(R.id.etNumber3);
        final EditText etNumber4 = nag.findViewById(R.id.etNumber4);

        //при вводе пинкода
        etNumber1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When the box holds one character, the digit is saved, shown as a dot and focus
                // moves to the next box; returning false lets the box handle the key as usual.
                if (etNumber1.getText().toString().length() == 1) {
                    pin1 = etNumber1.getText().toString();
                    etNumber1.setText("●");
                    etNumber2.requestFocus();
                }
                return false;
            }
        });
        etNumber2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber2.getText().toString().length() == 1) {
                    pin2 = etNumber2.getText().toString();
                    etNumber2.setText("●");
                    etNumber3.requestFocus();
                }
                return false;
            }
        });
        etNumber3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber3.getText().toString().length() == 1) {
                    pin3 = etNumber3.getText().toString();
                    etNumber3.setText("●");
                    etNumber4.requestFocus();
                }
                return false;
            }
        });
        etNumber4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (etNumber4.getText().toString().length() == 1) {
                    pin4 = etNumber4.getText().toString();
                    etNumber4.setText("●");

                    // The fourth digit completes the PIN, and a match closes the dialog and sends
                    // the SOS; on a mismatch the dialog stays open.
                    String pin = pin1+pin2+pin3+pin4;
                    if (pin.equals(Values.sosPin)){
                        nag.cancel();
                        sendSos();
                    }
                }
                return false;
            }
        });
        // Runs the same check as the fourth box for a user who taps OK instead.
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = pin1+pin2+pin3+pin4;
                if (pin.equals(Values.sosPin)){
                    nag.cancel();
                    sendSos();
                }
            }
        });

        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nag.cancel();
            }
        });
        // Shows the soft keyboard together with the dialog, so the digits can be typed at once.
        nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        nag.show();
    }

    @Override
    public void onBackPressed() {
        // With the log panel up, back closes the panel instead of leaving the activity.
        if (isLogShown){
            slideToDown();
        }
        else
            super.onBackPressed();
    }
}
