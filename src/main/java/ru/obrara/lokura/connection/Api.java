package ru.obrara.lokura.connection;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.obrara.lokura.MainActivity;
import ru.obrara.lokura.R;
import ru.obrara.lokura.SettingsActivity;
import ru.obrara.lokura.UtilsData;
import ru.obrara.lokura.models.Values;

/**
 * The server's address is the string resource "server". GET alive answers when the server is up,
 * GET timetable?imei= gives the device's route as a JSON array, POST position takes one log entry
 * as form fields. Every call runs on a worker thread.
 */
public class Api {

    // скачиваем маршрут устройства в таблицу markers
    public void getTimetable(String imei, Context ctx) {
        try {
            String timetable = request(ctx, "timetable?imei=" + URLEncoder.encode(imei, "UTF-8"), null);
            JSONArray markers = new JSONArray(timetable);
            MainActivity.db.deleteMarkers();
            for (int i = 0; i < markers.length(); i++) {
                JSONObject marker = markers.getJSONObject(i);
                MainActivity.db.addToMarkers(marker.getString("markers_id"), marker.getString("sayname"), marker.getString("key"));
            }
            Values.timetable = timetable;
            Values.writeSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // отправляем запись журнала; true, если сервер её принял
    public boolean setPosition(String imei, String bypass_id, String markers_id, String key, int datetime, String comment, ArrayList<String> pics) {
        try {
            String post = "imei=" + URLEncoder.encode(imei, "UTF-8")
                    + "&bypass_id=" + URLEncoder.encode(bypass_id, "UTF-8")
                    + "&markers_id=" + URLEncoder.encode(markers_id, "UTF-8")
                    + "&key=" + URLEncoder.encode(key, "UTF-8")
                    + "&datetime=" + datetime
                    + "&comment=" + URLEncoder.encode(comment, "UTF-8");
            for (String path : pics) {
                post += "&pics=" + URLEncoder.encode(UtilsData.encodeImage(path), "UTF-8");
            }
            request(MainActivity.ctx, "position", post);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // проверяем доступность сервера и сообщаем экрану настроек
    public void isServerAlive(Context ctx) {
        try {
            request(ctx, "alive", null);
            Values.isServerAlive = true;
        } catch (Exception e) {
            Values.isServerAlive = false;
        }
        if (SettingsActivity.isActive) SettingsActivity.mainHandler.obtainMessage(113).sendToTarget();
    }

    // GET, or POST of form fields when post is given; an answer other than 200 throws
    private String request(Context ctx, String path, String post) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ctx.getString(R.string.server) + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            if (post != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(post.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
