/*
 * Static helpers that perform single DBadapter writes on the shared MainActivity.db, each in its
 * own transaction that is marked successful and ended right after the write. checkDb builds the
 * adapter from MainActivity.ctx when none exists yet, and it must run before the other methods,
 * which dereference MainActivity.db directly.
 */
package ru.obrara.lokura.db;

import ru.obrara.lokura.MainActivity;

public class DBActions {
    public static void checkDb() {
        if (MainActivity.db == null)
            MainActivity.db = new DBadapter(MainActivity.ctx);
    }

    public static void addLog(
            String imei,
            String bypass_id,
            String markers_id,
            String key,
            String comment,
            String pics,
            int isSended,
            int datetime) {
        MainActivity.db.startTransaction();
        MainActivity.db.addToLog(
                imei,
                bypass_id,
                markers_id,
                key,
                comment,
                pics,
                isSended,
                datetime);
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }
    /**
     * Sets isSended to 1 on the log row with this id; delSended then removes all such rows, so
     * calling setIsSended first and delSended afterwards clears entries that were sent.
     */
    public static void setIsSended(int id) {
        MainActivity.db.startTransaction();
        MainActivity.db.updateLog(
                id,
                1
        );
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }
    public static void delSended() {
        MainActivity.db.startTransaction();
        MainActivity.db.deleteSendedLog();
        MainActivity.db.setTransactionSuccessful();
        MainActivity.db.endTransaction();
    }
}
