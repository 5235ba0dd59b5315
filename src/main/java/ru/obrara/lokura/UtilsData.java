/*
 * Static helpers around the local point log. addToLog stores a point stamped in epoch seconds and
 * triggers sendLog, which uploads the rows still marked isSended = 0 through Api on a worker
 * thread and flags each one the server accepted. getLog and getNoSendedLog turn log rows into JSON
 * for display and for the NFC payload, while encodeImage and saveImage convert between JPEG files
 * and Base64 text. Database access goes through MainActivity.db and DBActions, so both must be
 * ready before these methods run.
 */
package ru.obrara.lokura;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrara.lokura.connection.Api;
import ru.obrara.lokura.db.DBActions;
import ru.obrara.lokura.models.Values;

public class UtilsData {
	// узнаем маркеры и их названия для ключа
	public static ArrayList<String> getMarkersId(String key) {
		ArrayList<String> markers = new ArrayList<>();

		// sqlEscapeString quotes the key, so a key containing a quote stays a single string
		// literal in the WHERE clause.
		Cursor cursorA = MainActivity.db.getMarkersQuery(" WHERE key=" + DatabaseUtils.sqlEscapeString(key));
		if (cursorA != null && cursorA.getCount() > 0) {
			for (int i = 0; i < cursorA.getCount(); i++) {
				markers.add(cursorA.getString(cursorA.getColumnIndex("markers_id")));
				markers.add(cursorA.getString(cursorA.getColumnIndex("sayname")));
				cursorA.moveToNext();
			}
		}
		if (cursorA != null) cursorA.close();

		return markers;
	}

	// добавляем в лог запись о точке
	public static void addToLog(String imei, String bypass_id, String markers_id, String key, String comment, String pics, int isSended) {
		// Epoch milliseconds do not depend on the chosen time zone, so this is the current Unix
		// time in seconds; the division runs on the long before the int cast.
		int time = (int)(Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTimeInMillis() / 1000l);
		DBActions.addLog(imei, bypass_id, markers_id, key, comment, pics, isSended, time);

		// пробуем отправить на сервер
		sendLog();
	}

	// отправляем данные из БД на сервер
	public static void sendLog() {
		// isSending keeps a second call from starting another upload while one runs; the worker
		// clears it when it finishes.
		if (Values.isSending) return;
		Values.isSending = true;

		new Thread(new Runnable() {
			public void run() {
				Cursor cursorA = MainActivity.db.getLogQuery("WHERE isSended = 0");
				if (cursorA != null && cursorA.getCount() > 0) {
					for (int i = 0; i < cursorA.getCount(); i++) {
						// список этих картинок
						ArrayList<String> d = new ArrayList<>();
						String pics = cursorA.getString(cursorA.getColumnIndex("pics"));
						// The stored pics value becomes at most one list entry, and an empty
						// string sends an empty list.
						if (pics.length() > 0) {
							d.add(pics);
						}

						Api api = new Api();
						boolean isSend = api.setPosition(
								cursorA.getString(cursorA.getColumnIndex("imei")),
								cursorA.getString(cursorA.getColumnIndex("bypass_id")),
								cursorA.getString(cursorA.getColumnIndex("markers_id")),
								cursorA.getString(cursorA.getColumnIndex("key")),
								cursorA.getInt(cursorA.getColumnIndex("datetime")),
								cursorA.getString(cursorA.getColumnIndex("comment")),
								d
						);

						// обновляем данные в БД
						if (isSend) DBActions.setIsSended(cursorA.getInt(cursorA.getColumnIndex("id")));

						cursorA.moveToNext();
					}
				}
				if (cursorA != null) cursorA.close();

				Values.isSending = false;
			}
		}).start();
	}

	/**
	 * Decodes the file, recompresses it as JPEG at quality 90 and Base64-encodes it with DEFAULT
	 * flags, which insert line breaks; a missing path returns an empty string.
	 */
	public static String encodeImage(String path) {
		File imagefile = new File(path);
		if (imagefile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(imagefile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bm = BitmapFactory.decodeStream(fis);
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			byte[] b = baos.toByteArray();
			return Base64.encodeToString(b, Base64.DEFAULT);
		} else {
			return "";
		}
	}

	// записи журнала по фильтру, для LogAdapter
	public static JSONArray getLog(String filter) {
		Cursor c = MainActivity.db.getLogQuery(filter);
		JSONArray jArray = new JSONArray();
		JSONObject jUtem;
		if (c != null && c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				jUtem = new JSONObject();
				try {
					jUtem.put("imei", c.getString(c.getColumnIndex("imei")));
					jUtem.put("bypass_id", c.getString(c.getColumnIndex("bypass_id")));
					jUtem.put("markers_id", c.getString(c.getColumnIndex("markers_id")));
					jUtem.put("key", c.getString(c.getColumnIndex("key")));
					// The local zone offset is subtracted in seconds: at +3 hours the offset is
					// 10800000 ms, or 10800 s, so a stored 1000000 becomes 989200.
					jUtem.put("datetime", c.getInt(c.getColumnIndex("datetime")) - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000);
					jUtem.put("comment", c.getString(c.getColumnIndex("comment")));
					jUtem.put("pics", c.getString(c.getColumnIndex("pics")));
					jUtem.put("isSended", c.getString(c.getColumnIndex("isSended")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jArray.put(jUtem);

				c.moveToNext();
			}
		}
		if (c != null) c.close();
		return jArray;
	}

	// получить данные из БД для передачи через NFC
	public static JSONArray getNoSendedLog() {
		// Picks the same rows as the upload but leaves out pics and isSended; a JSONException
		// stops the loop and returns the objects built so far.
		JSONArray jsonArray = new JSONArray();
		try {
			Cursor cursorA = MainActivity.db.getLogQuery("WHERE isSended = 0");
			if (cursorA != null && cursorA.getCount() > 0) {
				for (int i = 0; i < cursorA.getCount(); i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("imei", cursorA.getString(cursorA.getColumnIndex("imei")));
					jsonObject.put("bypass_id", cursorA.getString(cursorA.getColumnIndex("bypass_id")));
					jsonObject.put("markers_id", cursorA.getString(cursorA.getColumnIndex("markers_id")));
					jsonObject.put("key", cursorA.getString(cursorA.getColumnIndex("key")));
					jsonObject.put("datetime", cursorA.getInt(cursorA.getColumnIndex("datetime")) - Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000);
					jsonObject.put("comment", cursorA.getString(cursorA.getColumnIndex("comment")));

					jsonArray.put(jsonObject);

					cursorA.moveToNext();
				}
			}
			if (cursorA != null) cursorA.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}


	// сохранить картинку
	public static void saveImage(String fileName, String image) {
		// Decodes the Base64 text into a bitmap and writes it as JPEG at quality 90, replacing any
		// existing file of that name under UtilsMain.getImagePath().
		byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

		File file = new File(UtilsMain.getImagePath() + "/" + fileName);
		if(file.exists()) file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			decodedByte.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// удаляем из БД все отправленные данные
	public static void delSendedLog() {
		// Removing the rows already flagged as sent is left entirely to DBActions.delSended.
		DBActions.delSended();
	}
}
