// Stand-in for Android-Image-Cropper's crop screen (com.theartofdev.edmodo.cropper): a small
// replacement written for this app. It asks the system for an image, keeps the largest centred
// region of the asked aspect ratio (masked round for OVAL), writes it into the cache dir and
// returns RESULT_OK with its file: Uri as the result's data.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    static final String EXTRA_OVAL = "oval";
    private static final int PICK_IMAGE = 1;
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        Uri cropped = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                cropped = crop(data.getData());
            } catch (Exception e) {
                Log.w("CropImageActivity", e);
            }
        }
        // Any failure ends as RESULT_CANCELED here. The library instead reports a failed crop with
        // its own error result code and puts the exception in the result.
        if (cropped == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().setData(cropped));
        finish();
    }

    private Uri crop(Uri source) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) return null;

        int ax = getIntent().getIntExtra(EXTRA_ASPECT_X, 1), ay = getIntent().getIntExtra(EXTRA_ASPECT_Y, 1);
        int w = image.getWidth(), h = image.getHeight();
        int cw = w, ch = h;
        if ((long) w * ay > (long) h * ax) cw = Math.max(1, (int) ((long) h * ax / ay));
        else ch = Math.max(1, (int) ((long) w * ay / ax));
        Bitmap result = Bitmap.createBitmap(image, (w - cw) / 2, (h - ch) / 2, cw, ch);

        boolean oval = getIntent().getBooleanExtra(EXTRA_OVAL, false);
        // This stub masks an OVAL crop to a round PNG with clear corners. The library returns an
        // oval crop as a plain rectangle and leaves the masking to CropImage.toOvalBitmap.
        if (oval) {
            Bitmap round = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(round);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, cw, ch), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(result, 0, 0, paint);
            result = round;
        }

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + (oval ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
