/*
 * Shows a popup offering to take a head image from the gallery or the camera, starting either
 * activity through the given fragment so that the result comes back to that fragment. The camera
 * path creates a PNG file on external storage, passes its URI as the capture output and keeps it
 * in tempFile, so the caller can read or delete the file once the result arrives. Every button
 * dismisses the popup.
 */
package com.norrozo.yuantai.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norrozo.yuantai.R;
import com.norrozo.yuantai.base.BasePopupWindow;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import java.io.File;
import java.util.Date;

public class HeadSelectPopupWindow extends BasePopupWindow {

    private Button btnCamera;
    private Button btnAlbum;
    private Button cancel;
    private Fragment fragment;
    private File tempFile;
    private Activity activity;
    /**
     * Resolved once, when the class loads, and shared by all instances.
     */
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    public static final String IMAGE_PATH = "YTYJ";
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
    private Context context;

    public HeadSelectPopupWindow(Context context, Fragment fragment) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_select_head, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        // The context must be an Activity, or this cast throws ClassCastException; the context
        // field is not set here.
        activity = (Activity) context;
        this.fragment = fragment;
    }

    @Override
    public void init() {
    }

    @Override
    public void initViews() {
        btnAlbum = (Button) findViewById(R.id.btn_from_album);
        btnCamera = (Button) findViewById(R.id.btn_from_camera);
        cancel = (Button) findViewById(R.id.btn_cancel);
    }

    @Override
    public void initEvents() {
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 20 for the gallery and 10 for the camera let the fragment's
                // onActivityResult tell the two results apart.
                fragment.startActivityForResult(intent, 20);
                dismiss();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Capture is only started when external storage is mounted; otherwise a toast is
                // shown and nothing is written.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The name is the current epoch milliseconds plus ".png".
                    String fileName = String.valueOf(new Date().getTime()) + ".png";
                    File filePath = new File(FILE_LOCAL, "images/head");
                    // mkdirs also creates any missing parents, such as YTYJ itself.
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each camera click replaces tempFile, so only the latest capture target is
                    // remembered.
                    tempFile = new File(filePath, fileName);
                    Uri u = Uri.fromFile(tempFile);
                    System.out.println("URL is:" + u.getPath());
                    intent.putExtra("orientation", 0);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    fragment.startActivityForResult(intent, 10);
                } else {
                    SuperActivityToast t = new SuperActivityToast(activity);
                    t.setText("未发现SD卡");
                    t.show();
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Returns null until the camera option has been chosen with storage mounted.
     */
    public File getTempFile() {
        return tempFile;
    }

    /**
     * Requires a prior camera click; tempFile is null before that.
     */
    public void deleteFile() {
        tempFile.delete();
    }

    /**
     * Returns null unless setContext has been called.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
