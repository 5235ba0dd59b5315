/*
 * Shows a splash layout without an action bar and closes itself after two seconds, ignoring the
 * back key in the meantime.
 */
package ru.obrara.lokura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

// Сплеш экран
public class SplashActivity extends AppCompatActivity {
	private Timer closeTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UtilsMain.changeLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		getSupportActionBar().hide();

		// закрываемся через 2 секунды
		closeTimer = new Timer();
		// Tick fires once, on the Timer's background thread, after 2000 ms.
		closeTimer.schedule(new Tick(), 2000);
	}

	// TimerTask для закрытия activity
	class Tick extends TimerTask {
		public void run() {
			finish();
		}
	}


	// принудительно закрываем таймеры
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling drops a pending Tick if the activity is destroyed before the two seconds
		// pass.
		if (closeTimer != null) closeTimer.cancel();
	}

	/**
	 * Empty override, so back does nothing and only the timer closes the screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
