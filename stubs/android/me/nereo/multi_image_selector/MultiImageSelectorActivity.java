/*
 * Stand-in for the multi-image-selector library's picker, which no package registry serves. It
 * lists the picture files on the SD card (DCIM and Pictures), newest first, and returns the picked
 * paths under "select_result". Extras: show_camera adds a first row that takes a photo;
 * select_count_mode 0 returns the first pick at once, 1 lets up to max_select_count be ticked and
 * returns them with the done button.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picker used by the app in place of the image selector library. It lists .jpg, .jpeg and .png
 * files found by walking the DCIM and Pictures folders, newest first, behind an optional camera
 * row. It returns the chosen paths under select_result, either at the first tap or from the
 * checked rows when the done button is pressed. A camera photo is returned only if its file exists
 * after RESULT_OK.
 */
public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 100;

    private final ArrayList<String> rows = new ArrayList<String>();
    private boolean showCamera;
    private File cameraFile;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra("show_camera", false);
        final int max = intent.getIntExtra("max_select_count", 9);
        final boolean multi = intent.getIntExtra("select_count_mode", 1) == 1;

        if (showCamera) {
            rows.add("拍照");
        }
        List<File> pictures = new ArrayList<File>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), pictures);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pictures);
        Collections.sort(pictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File picture : pictures) {
            rows.add(picture.getAbsolutePath());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<String>(this, multi
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    listView.setItemChecked(0, false);
                    takePhoto();
                } else if (!multi) {
                    finishWith(new ArrayList<String>(Collections.singletonList(rows.get(position))));
                } else if (listView.getCheckedItemCount() > max) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        if (multi) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> picked = new ArrayList<String>();
                    for (int i = 0; i < rows.size(); i++) {
                        if (listView.isItemChecked(i)) {
                            picked.add(rows.get(i));
                        }
                    }
                    finishWith(picked);
                }
            });
            layout.addView(done);
        }
        layout.addView(listView);
        setContentView(layout);
    }

    private void collect(File dir, List<File> pictures) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file, pictures);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                pictures.add(file);
            }
        }
    }

    private void takePhoto() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        cameraFile = new File(dir, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile.exists()) {
            finishWith(new ArrayList<String>(Collections.singletonList(cameraFile.getAbsolutePath())));
        }
    }

    private void finishWith(ArrayList<String> picked) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, picked));
        finish();
    }
}
