// Replacement for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served here): works in this
// process. Crops the picked image without a touch window: the largest centred rectangle of the asked aspect
// ratio (or the whole image), scaled down to the requested size, written to a file in the cache; returns
// RESULT_OK with its Uri, or 204 with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bundle options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
            if (options == null) options = new Bundle();
            result.putExtra(CropImage.EXTRA_RESULT_URI, crop(source, options));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, Bundle options) throws IOException {
        if (source == null) throw new IOException("No image to crop");
        Bitmap image = decode(source, options.getInt(CropImage.REQUESTED_WIDTH), options.getInt(CropImage.REQUESTED_HEIGHT));
        int width = image.getWidth(), height = image.getHeight();
        int aspectX = options.getInt(CropImage.ASPECT_X), aspectY = options.getInt(CropImage.ASPECT_Y);
        // The ratio is applied only when fixAspectRatio was also set true, whereas in the library
        // setAspectRatio alone already fixes the ratio.
        if (options.getBoolean(CropImage.FIX_ASPECT) && aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) width = (int) ((long) height * aspectX / aspectY);
            else height = (int) ((long) width * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));
        int reqWidth = options.getInt(CropImage.REQUESTED_WIDTH), reqHeight = options.getInt(CropImage.REQUESTED_HEIGHT);
        if (reqWidth > 0 && reqHeight > 0 && (cropped.getWidth() > reqWidth || cropped.getHeight() > reqHeight)) {
            float scale = Math.min((float) reqWidth / cropped.getWidth(), (float) reqHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(options.getString(CropImage.FORMAT, Bitmap.CompressFormat.JPEG.name()));
        String extension = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = File.createTempFile("cropped", extension, getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(format, options.getInt(CropImage.QUALITY, 90), out)) throw new IOException("Could not write the cropped image");
        }
        return Uri.fromFile(file);
    }

    /** Decodes the image, sampled down while it stays at least twice the requested size. */
    private Bitmap decode(Uri source, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (bounds.outWidth / (decode.inSampleSize * 2) >= reqWidth * 2 && bounds.outHeight / (decode.inSampleSize * 2) >= reqHeight * 2) {
                decode.inSampleSize *= 2;
            }
        }
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in, null, decode);
        }
        if (image == null) throw new IOException("Not an image: " + source);
        return image;
    }
}
