package com.norrozo.yuantai.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.norrozo.yuantai.widget.HeadSelectPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具: pictures are kept as JPEG files in the app's folder on the SD card.
 */
public class ImageUtil {

    private static final File IMAGE_DIR = new File(HeadSelectPopupWindow.FILE_LOCAL, "images");

    /**
     * Writes the bitmap to name.jpg and returns the file.
     */
    public static File saveBitmap2file(Bitmap bitmap, String name) throws IOException {
        File file = new File(IMAGE_DIR, name + ".jpg");
        if (!write(bitmap, file)) {
            throw new IOException("not written: " + file);
        }
        return file;
    }

    /**
     * Saves the bitmap off the main thread, then tells the handler: what 1 with the file's path,
     * 0 when it could not be written, -1 when there is no SD card.
     */
    public static void saveBitmapToSdcard(final String fileName, final Bitmap bitmap, final Handler handler) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            handler.sendEmptyMessage(-1);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                File file = new File(IMAGE_DIR, fileName);
                try {
                    if (bitmap != null && write(bitmap, file)) {
                        handler.obtainMessage(1, file.getAbsolutePath()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    private static boolean write(Bitmap bitmap, File file) throws IOException {
        IMAGE_DIR.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the picture scaled down to at most the screen's width.
     */
    public static Bitmap getBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= screenWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
