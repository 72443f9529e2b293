/*
 * Asks the user whether to turn one of their photos into a puzzle, in Italian when the api
 * language is "it" and in English otherwise. The constructor first checks the read-storage
 * permission; if it is missing, the constructor requests it and shows no dialog. The positive
 * button launches the system image picker with startActivityForResult and request code 1000, so
 * the chosen image comes back to the activity's onActivityResult.
 */
package com.taldario.puzzle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class prompt_agg {

    public Activity c;
    protected static final int GALLERY_PICTURE = 1;
    protected static final String IMAGE_CAPTURE = null;
    protected static final String SELECT_PICTURE = null;
    protected static final String PICK_IMAGE = null;
    protected static final String CONTENT_REQUEST = null;
    protected static final String CAMERA_PIC_REQUEST = null;

    String selectedImagePath;
    Bitmap bitmap;

    prompt_agg(MainActivity a) {
        this.c = a;

        // Without the permission the constructor returns early, and no dialog appears on this
        // call.
        if(!Ask()){
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(a);

        // Only an exact "it" selects the Italian text; any other language code gets English.
        if(a.api.language.language.equals("it")){
            alert.setTitle("Personalizza");
            alert.setMessage("Vuoi trasformare in puzzle una tua foto?");
            alert.setPositiveButton("Sfoglia", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent in = new Intent(Intent.ACTION_PICK);
                    in.setType("image/*");
                    c.startActivityForResult(in, 1000);
                }
            });
        } else {
            alert.setTitle("Customization");
            alert.setMessage("Do you want to transform a picture into a puzzle?");
            alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent in = new Intent(Intent.ACTION_PICK);
                    in.setType("image/*");
                    c.startActivityForResult(in, 1000);
                }
            });
        }

        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    public Boolean Ask(){
        Boolean res = true;
        // Before Android 6.0, permissions are granted at install time, so res stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(c,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    // The outcome of this request, with code 1000, is delivered to the activity's
                    // permission callback; Ask still returns false at once.
                    ActivityCompat.requestPermissions(c,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
                    res = false;
            }
        }
        return res;
    }

}
