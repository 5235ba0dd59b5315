/*
 * Settings screen that keeps its choices in the shared Values fields and saves each change with
 * Values.writeSettings. initViews wires the rows' click listeners and rebuilds mainHandler,
 * through which dialogs and other threads ask for UI updates by message code: 106 redraws the
 * phone list, 113 swaps the server and NFC sync rows, and 114 shows the NFC hint. A language
 * change rebuilds the whole layout, so initViews runs again after each switch. When NFC sync is
 * chosen, the activity registers itself as the NDEF push callback, and createNdefMessage supplies
 * the unsent log as the payload.
 */
package ru.obrara.lokura;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obrara.lokura.adapters.PhonesAdapter;
import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.custom.ExpandableHeightGridView;
import ru.obrara.lokura.models.Values;

public class SettingsActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback {
	/**
	 * Static so code outside the activity can post to it; it always points at the handler made by
	 * the latest initViews call.
	 */
	public static Handler mainHandler;
	/**
	 * Set true in onCreate and false in onDestroy.
	 */
	public static boolean isActive;
	/**
	 * Holds this activity for use inside anonymous listeners, where plain this would mean the
	 * listener itself.
	 */
	private SettingsActivity ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before setContentView, so the layout is inflated after the language setting has
		// been applied.
		UtilsMain.changeLanguage(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		isActive = true;
		ctx = this;

		initViews();
	}

	private void initViews() {
		showLang();

		// показываем стрелочку для возврата назад
		getSupportActionBar().setDisplayHomeAsUpEnabled(true );

		// progressBar - не пропускает нажатия
		findViewById(R.id.pbProgress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// смена языка
		findViewById(R.id.rlLanguage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap moves one step through the cycle ru → en → TO → es → ru; any other
				// stored value resets to ru.
				if (Values.language.equals("ru")) {
					Values.language = "en";
				} else
				if (Values.language.equals("en")) {
					Values.language = "TO";
				} else
				if (Values.language.equals("TO")) {
					Values.language = "es";
				} else {
					Values.language = "ru";
				}

				// The new value is saved before showLang and the relayout read it back from
				// Values.
				Values.writeSettings();
				showLang();
				// Code 112 goes to MainActivity.mainHandler, not to this activity's handler, and
				// is sent after the new language is saved.
				MainActivity.mainHandler.obtainMessage(112).sendToTarget();
				// локализуем эту activity
				UtilsMain.changeLanguage(ctx);
				// Reloading the layout throws away every view and its listener, so initViews must run
				// again to rewire them and rebuild mainHandler.
				setContentView(R.layout.activity_settings);
				initViews();
			}
		});

		// история
		findViewById(R.id.rlHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ctx, HistoryActivity.class));
			}
		});

		// отправка сохраненных данных
		findViewById(R.id.rlSyncServ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts an upload of the unsent rows unless one is already running; see
				// UtilsData.sendLog.
				UtilsData.sendLog();
			}
		});
		findViewById(R.id.rlSyncPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
				// With no adapter the device has no NFC, so the method stops here; a disabled
				// adapter only shows a prompt, and the flow still goes on to show the hint and
				// register the callback.
				if (nfcAdapter == null) {
					UtilsMain.showMsg(ctx, getString(R.string.noNFC));
					return;
				} else
				if (!nfcAdapter.isEnabled()) UtilsMain.showMsg(ctx, getString(R.string.enableNFC));
				mainHandler.obtainMessage(114).sendToTarget();
				// From here on the system calls createNdefMessage on this activity when a push to
				// another device starts.
				nfcAdapter.setNdefPushMessageCallback(ctx, ctx);
			}
		});

		// удаляем из БД отправленные данные
		findViewById(R.id.rlSyncDel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsData.delSendedLog();
			}
		});

		// отрисовываем сохраненный режим Экстренной отправки
		((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_normal);
		((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_normal);

		// 103 is the value setPin stores and 104 the value the none row stores; any other value
		// leaves both indicators unchecked.
		if (Values.sosMode == 103) {
			((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_checked);
		} else
		if (Values.sosMode == 104) {
			((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_checked);
		}
		findViewById(R.id.rlSosPin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin();
			}
		});
		// экстренная отправка выключена
		findViewById(R.id.rlSosNone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Values.sosMode = 104;
				Values.writeSettings();

				((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_normal);
				((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_checked);
			}
		});

		// добавить телефоны для отправки СМС
		findViewById(R.id.rlAddPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhone();
			}
		});

		// A Handler created without a Looper binds to the current thread, which is the UI thread
		// here. Background code can therefore post what codes and let the view changes run here.
		// Each initViews call replaces it.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// показываем сообщение о том, что данные можно передать смартфоном с вашим приложением
				if (message.what == 114) {
					// The close button's listener is set again each time code 114 arrives; each
					// new listener replaces the previous one.
					findViewById(R.id.rlNfcInfo).setVisibility(View.VISIBLE);

					findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(R.id.rlNfcInfo).setVisibility(View.GONE);
						}
					});
				}

				// определяем доступен ли сервер
				if (message.what == 113) {
					// Values.isServerAlive is read when the message is handled, and exactly one of
					// the two sync rows ends up visible.
					if (Values.isServerAlive) {
						// если сервер доступен показываем кнопку, которая отправляет сохраненные точки из БД
						findViewById(R.id.rlSyncServ).setVisibility(View.VISIBLE);
						findViewById(R.id.rlSyncPhone).setVisibility(View.GONE);
					} else {
						// если сервер недоступен - то показываем кнопку, которая активирует NFC и позволяет передать данные другому смартфону
						findViewById(R.id.rlSyncServ).setVisibility(View.GONE);
						findViewById(R.id.rlSyncPhone).setVisibility(View.VISIBLE);
					}
				}

				// прорисовываем список телефонов
				if (message.what == 106) {
					// A new PhonesAdapter is built for every 106 message, so adding a number
					// redraws the whole list; an empty list hides the section.
					if (Values.sosNumbers.size() > 0) {
						findViewById(R.id.rlPhones).setVisibility(View.VISIBLE);

						final ExpandableHeightGridView gridView = findViewById(R.id.gvPhones);
						PhonesAdapter adapter = new PhonesAdapter(ctx);
						adapter.setData(Values.sosNumbers);
						gridView.setAdapter(adapter);
						gridView.setExpanded(true);
					} else {
						findViewById(R.id.rlPhones).setVisibility(View.GONE);
					}
				}

				if (message.what == 110) {
				}
				if (message.what == 111) {
				}
			}
		};

		// Posting instead of calling directly means the phone list is drawn once control returns
		// to the message loop.
		mainHandler.obtainMessage(106).sendToTarget();

		// проверка доступности сервера
		new Thread(new Runnable() {
			public void run() {
				Api api = new Api();
				// The network check runs on a worker thread so it cannot block the UI thread.
				api.isServerAlive(ctx);
			}
		}).start();

		// 113 is queued right after the thread starts, so the rows show whatever
		// Values.isServerAlive holds when the message is handled.
		mainHandler.obtainMessage(113).sendToTarget();
	}

	// отрисовываем локализованные данные
	private void showLang() {
		// Any value other than ru, TO or es, including en, shows the English label.
		if (Values.language.equals("ru")) {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.russian));
		} else
		if (Values.language.equals("TO")) {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.TOver));
		} else
		if (Values.language.equals("es")) {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.Espanol));
		} else {
			((TextView)findViewById(R.id.tvLanguage)).setText(getString(R.string.english));
		}
	}

	/**
	 * Builds the NFC push payload: the unsent log rows as a JSON array string in one text/plain
	 * MIME record. For example, two unsent rows give a record body holding an array of two
	 * objects.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Создаем сам JSON пакет
		String data = UtilsData.getNoSendedLog().toString();
		if (data == null) data = "ERROR";
		// Преобразуем текст в Bytes
		NdefRecord ndefRecord = NdefRecord.createMime("text/plain", data.getBytes());
		// Создаем NDEF пакет из Bytes
		return new NdefMessage(ndefRecord);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// кнопка home
		int id = item.getItemId();
		// The up arrow enabled in initViews arrives as android.R.id.home, and finishing returns to
		// the previous screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
	}

	// добавить телефон для отправки СМС
	private void addPhone() {
		// The dialog is cancelable, so the back key dismisses it without saving.
		final Dialog nag = new Dialog(ctx, R.style.dialog);
		nag.setCancelable(true);
		nag.setContentView(R.layout.msg_add_phone);

		final TextView btYes = nag.findViewById(R.id.btYes);
		TextView btNo = nag.findViewById(R.id.btNo);
		final EditText etPhone = nag.findViewById(R.id.etPhone);

		btYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepts up to 12 characters, including an empty string or a number already in
				// the list; longer input keeps the dialog open and saves nothing.
				if (etPhone.getText().toString().length() <= 12) {
					Values.sosNumbers.add(etPhone.getText().toString());
					Values.writeSettings();
					nag.cancel();
					// Code 106 makes the handler rebuild the phone grid with the new entry
					// included.
					mainHandler.obtainMessage(106).sendToTarget();
				}
			}
		});

		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nag.cancel();
			}
		});

		// Asks for the soft keyboard to be shown when the dialog opens.
		nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		nag.show();
	}

	// изменить PIN для режима Экстренной отправки данных
	private void setPin() {
		final Dialog nag = new Dialog(ctx, R.style.dialog);
		nag.setCancelable(true);
		nag.setContentView(R.layout.msg_add_pin);

		final TextView btYes = nag.findViewById(R.id.btYes);
		TextView btNo = nag.findViewById(R.id.btNo);
		final EditText etPin = nag.findViewById(R.id.etPin);

		btYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only exactly 4 characters are accepted, otherwise the tap does nothing. A
				// successful save also switches the mode to 103, so the PIN mode is only ever
				// selected through this dialog.
				if (etPin.getText().toString().length() == 4) {
					Values.sosPin = etPin.getText().toString();
					Values.writeSettings();

					Values.sosMode = 103;
					Values.writeSettings();
					((ImageView)findViewById(R.id.ivPin)).setImageResource(R.drawable.rb_checked);
					((ImageView)findViewById(R.id.ivNone)).setImageResource(R.drawable.rb_normal);

					nag.cancel();
				}
			}
		});

		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nag.cancel();
			}
		});

		nag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		nag.show();
	}
}
