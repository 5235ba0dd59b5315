/*
 * Keeps app-wide state in static fields and persists part of it to the default SharedPreferences
 * of MainActivity.ctx. readSettings loads isStarted, language, timetable, bypass_id, sosMode,
 * sosNumbers and sosPin, and writeSettings stores the same seven; the other fields live only in
 * memory. sosNumbers is saved in the list's toString form and parsed back by readSettings. Both
 * methods need MainActivity.ctx to be set.
 */
package ru.obrara.lokura.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import ru.obrara.lokura.MainActivity;

public class Values {
    public static int current_plans_id;
    public static boolean isSending;
    public static boolean noNfcShown;
    public static String bypass_id;
    public static String imei;
    public static boolean isServerAlive;
    public static String error;
    public static Context errorCtx;
    public static boolean isStarted;
    public static String timetable;
    public static String language;
    /**
     * Matches the default readSettings uses when no sosMode is stored.
     */
    public static int sosMode = 103;
    public static ArrayList<String> sosNumbers = new ArrayList<String>();
    /**
     * Matches the default readSettings uses when no sosPin is stored.
     */
    public static String sosPin = "5555";
    public static File storageDir;
    public static String mPhotoName;
    // Инициализация настроек устройства
    public static void readSettings() {
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx);
        Values.isStarted = shared_preferences.getBoolean("isStarted", false);
        Values.language = shared_preferences.getString("language", "");
        Values.timetable = shared_preferences.getString("timetable", "");
        // Null when never saved, unlike the empty-string defaults of language and timetable.
        Values.bypass_id = shared_preferences.getString("bypass_id", null);
        Values.sosMode = shared_preferences.getInt("sosMode", 103);
        String sos_numbers_str = shared_preferences.getString("sosNumbers", "");
        // A new list replaces the old one, so entries never pile up across repeated calls.
        sosNumbers = new ArrayList<String>();
        if (sos_numbers_str.length() > 0) {
            // Reverses the toString form, e.g. "[112, 911]" becomes "112, 911", splits into "112"
            // and " 911", and trims to "112" and "911"; a stored "[]" becomes an empty piece,
            // which the length check below skips.
            sos_numbers_str = sos_numbers_str.replace("[", "").replace("]", "");
            String[] tmp = sos_numbers_str.split(",");
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i].length() > 0) {
                    sosNumbers.add(tmp[i].trim());
                }
            }
        }
        Values.sosPin = shared_preferences.getString("sosPin", "5555");
    }
    public static void writeSettings() {
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx);
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.putBoolean("isStarted", Values.isStarted);
        editor.putString("timetable", Values.timetable);
        editor.putString("bypass_id", Values.bypass_id);
        editor.putInt("sosMode", Values.sosMode);
        // ArrayList.toString produces the "[a, b]" form that readSettings strips and splits.
        editor.putString("sosNumbers", Values.sosNumbers.toString());
        editor.putString("sosPin", Values.sosPin);
        editor.putString("language", Values.language);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }
}
