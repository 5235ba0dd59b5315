package ru.obrara.lokura.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// строки журнала: время, текст записи и отметка об отправке
public class LogAdapter extends ArrayAdapter<String> {

    public LogAdapter(Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1);
    }

    // type 108 is today's log, which shows the time alone; any other type shows the date too
    public void setData(JSONArray log, int type) {
        SimpleDateFormat format = new SimpleDateFormat(type == 108 ? "HH:mm:ss" : "dd.MM.yyyy HH:mm:ss");
        clear();
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.optJSONObject(i);
            add(format.format(new Date(entry.optLong("datetime") * 1000)) + "  " + entry.optString("comment")
                    + ("1".equals(entry.optString("isSended")) ? "  ✓" : ""));
        }
    }
}
