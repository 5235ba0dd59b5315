/*
 * Shows the whole log, with date and time on each row, in a grid.
 */
package ru.obrara.lokura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;

import ru.obrara.lokura.adapters.LogAdapter;

// история: все записи журнала
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtilsMain.changeLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        LogAdapter la = new LogAdapter(this);
        // Type 0 is not 108, so LogAdapter prints the full date with each entry's time and not the
        // time alone.
        la.setData(UtilsData.getLog(""), 0);
        ((GridView) findViewById(R.id.gvlog)).setAdapter(la);
    }
}
