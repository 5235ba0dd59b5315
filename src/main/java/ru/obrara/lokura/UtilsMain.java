/*
 * Static helpers that the screens share: applying the language from Values.language to the app's
 * resources, making random UUID strings for ids and file names, and showing long toasts, including
 * the no-NFC message.
 */
package ru.obrara.lokura;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

import ru.obrara.lokura.models.Values;

public class UtilsMain {
    // переводим экран на язык из настроек
    public static void changeLanguage(Context ctx) {
        // Values.language is used as a language code; the tests cycle it through "en", "TO", "es"
        // and "ru".
        Locale locale = new Locale(Values.language);
        // This also sets the default locale for the whole process, which SimpleDateFormat and
        // other locale-aware code use.
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        // The current configuration is copied, so only the locale changes and every other setting
        // stays as it was.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // новый уникальный id обхода
    public static String generateGuid() {
        // A random version-4 UUID as a 36-character string with hyphens.
        return UUID.randomUUID().toString();
    }

    public static void showMsg(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static void showMsgNoNfc(Context ctx) {
        showMsg(ctx, ctx.getString(R.string.noNFC));
    }

    // папка для фотографий
    public static String getImagePath() {
        return Values.storageDir.getPath();
    }
}
