/*
 * Shows the SOS phone numbers as plain text rows.
 */
package ru.obrara.lokura.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// номера телефонов для SOS, по одному в строке
public class PhonesAdapter extends ArrayAdapter<String> {

    public PhonesAdapter(Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1);
    }

    public void setData(ArrayList<String> phones) {
        // Clearing first makes each call replace the list rather than add to it.
        clear();
        addAll(phones);
    }
}
