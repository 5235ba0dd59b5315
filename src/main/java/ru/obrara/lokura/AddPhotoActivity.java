/*
 * Lets the user add a camera photo with a comment to the log of the current round. onCreate opens
 * the camera app only on a fresh start, not after the screen is recreated. onActivityResult writes
 * the returned picture to a JPEG file and keeps its path in Values.mPhotoName. The save button
 * then logs the typed comment with that path under Values.imei and Values.bypass_id and closes the
 * screen. So the save button depends on onActivityResult having stored the path first.
 */
package ru.obrara.lokura;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.obrara.lokura.models.Values;

// фото в журнал обхода: снимок делает приложение камеры, пользователь пишет комментарий и сохраняет
public class AddPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen language is applied before setContentView, so the layout is inflated with
        // that locale's strings.
        UtilsMain.changeLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);

        // A saved state means the screen was recreated, for example after rotation; the camera was
        // already launched then and is not opened a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        }

        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = ((EditText) findViewById(R.id.etComment)).getText().toString();
                // The entry has marker id "0", an empty key and the photo path from
                // Values.mPhotoName. The tests read it back as the last log entry, with pics
                // starting with the storage directory path.
                UtilsData.addToLog(Values.imei, Values.bypass_id, "0", "", comment, Values.mPhotoName, 0);
                finish();
            }
        });
    }

    // The camera app returns a small picture in "data"; it is saved as a JPEG in Values.storageDir.
    // Without a picture the screen closes and nothing is logged.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (photo == null) {
            finish();
            return;
        }
        // A random UUID name gives each photo its own file in the storage directory, so an earlier
        // photo is not overwritten.
        File file = new File(Values.storageDir, UtilsMain.generateGuid() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 90 on the 0–100 scale.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The path is set only after the file was written and closed, so a failed write never
        // points the log at a half-written file.
        Values.mPhotoName = file.getPath();
        ((ImageView) findViewById(R.id.ivPhoto)).setImageBitmap(photo);
    }
}
