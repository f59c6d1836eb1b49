package com.norleren.gl.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.BitmapLoader;
import com.norleren.gl.session.ExtensionsKt;
import com.norleren.gl.session.LogHelper;

import gl.kid.alert.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.jetbrains.anko.DimensionsKt;

/**
 * Downloads a chat picture from Firebase Storage, then scales it and cuts it to the shape of a
 * mask drawable.
 */
public class ChatImage extends BitmapLoader {
    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Default-argument bridge. Bit 2 of mask means crop was not passed, so it becomes false. A
     * non-null marker is rejected.
     */
    public static Bitmap scaleAndMask(ChatImage chatImage, Bitmap bitmap, boolean crop, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: scaleAndMask");
        }
        return chatImage.scaleAndMask(bitmap, (mask & 2) != 0 ? false : crop);
    }

    protected final Bitmap scaleAndMask(Bitmap bitmap, boolean crop) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        // When crop is set, ThumbnailUtils may recycle the input bitmap, so callers must
        // not use it afterwards.
        Bitmap scaledDown = ThumbnailUtils.extractThumbnail(bitmap, DimensionsKt.dip(getContext(), 193), DimensionsKt.dip(getContext(), 150), crop ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
        Intrinsics.checkExpressionValueIsNotNull(scaledDown, "scaledDown");
        Bitmap result = Bitmap.createBitmap(scaledDown.getWidth(), scaledDown.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaledDown, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // The alpha-only mask is painted with the photo as shader, so the photo shows only where
        // the mask is opaque. The mask is not scaled, and the result keeps the thumbnail size.
        canvas.drawBitmap(getMaskBitmap(), 0.0F, 0.0F, paint);
        Intrinsics.checkExpressionValueIsNotNull(result, "result");
        return result;
    }

    private final File getPhotoFile() {
        File photoFile;

        // With storage permission the file goes to a shared "Kid GeoLoc" folder, otherwise to the
        // app cache. In both cases it is named after the cache key with ".webp".
        if (ExtensionsKt.hasPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            File storageDir = Environment.getExternalStorageDirectory();
            Intrinsics.checkExpressionValueIsNotNull(storageDir, "getExternalStorageDirectory()");
            String storagePath = storageDir.getAbsolutePath();
            String dirPath = storagePath + "/Kid GeoLoc";
            File dir = new File(dirPath);
            // mkdirs returns false when the folder already exists, and the result is not checked.
            dir.mkdirs();
            String fileName = this.getCacheKey() + ".webp";
            photoFile = new File(dir, fileName);
        } else {
            File cacheDir = getContext().getCacheDir();
            String fileName = this.getCacheKey() + ".webp";
            photoFile = new File(cacheDir, fileName);
        }

        return photoFile;
    }

    public static final Bitmap decodeSampled(ChatImage chatImage, File file, int maxWidth, int maxHeight)
            throws IOException {
        return chatImage.decodeSampledFile(file, maxWidth, maxHeight);
    }

    private final Bitmap decodeSampledFile(File file, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds. The file is opened again for the real decode.
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int height = options.outHeight;
        int width = options.outWidth;
        int scale = 1;

        // scale doubles until both sides fit, then backs off one step, so the decoded image can be
        // up to twice the limit. For example, 800x600 into 386x300 gives scale 4, inSampleSize 2
        // and a 400x300 decode.
        while (height / scale > maxHeight || width / scale > maxWidth)
            scale *= 2;

        int sampleSize;
        if (scale >= 2)
            sampleSize = scale / 2;
        else
            sampleSize = scale;
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        Intrinsics.checkExpressionValueIsNotNull(bitmap, "BitmapFactory.decodeStre\u2026tStream(), null, options)");
        return bitmap;
    }

    private final Bitmap getMaskBitmap() {
        String maskKey = this.getUrl() + "_mask";
        // The key is getUrl() plus "_mask". getUrl() is constant here, so all instances share one
        // mask. A subclass needs both getUrl and getMaskResId overridden to get its own.
        Bitmap bitmap = KGL.Companion.getPhotoCache().get(maskKey);
        if (bitmap == null) {
            Resources resources = this.getContext().getResources();
            int maskResId = this.getMaskResId();
            bitmap = BitmapFactory.decodeResource(resources, maskResId).extractAlpha();
            KGL.Companion.getPhotoCache().put(maskKey, bitmap);
            Intrinsics.checkExpressionValueIsNotNull(bitmap, "mask");
        }

        return bitmap;
    }

    @Override
    protected String getUrl() {
        return "chat_left";
    }

    @Override
    protected int getPlaceholderId() {
        return R.drawable.ic_crop_original_black_24dp;
    }

    /**
     * Blocks the calling thread until a listener counts down. Task listeners run on the main
     * thread by default, so calling this there never returns. Returns null when the download or
     * decode fails.
     */
    @Override
    protected Bitmap downloadBitmap() {
        try {
            final Ref.ObjectRef<Bitmap> result = new Ref.ObjectRef<>();
            result.element = null;
            final CountDownLatch latch = new CountDownLatch(1);
            final File file = getPhotoFile();

            // The storage path is the family key followed by the picture's cache key.
            FirebaseStorage.getInstance()
                    .getReferenceFromUrl("gs://storage-bucket.example")
                    .child(ExtensionsKt.getKglFromContext(getContext()).getFamilyKey())
                    .child(getCacheKey())
                    .getFile(file)
                    .addOnFailureListener(new LatchFailureListener(latch))
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public final void onSuccess(FileDownloadTask.TaskSnapshot taskResult) {
                            try {
                                Bitmap bitmap = decodeSampled(ChatImage.this, file, DimensionsKt.dip(ChatImage.this.getContext(), 193), DimensionsKt.dip(ChatImage.this.getContext(), 150));
                                // Mask 2 forces crop to false, so the decoded bitmap is not
                                // recycled.
                                result.element = scaleAndMask(ChatImage.this, bitmap, false, 2, null);
                            } catch (Exception e) {
                                LogHelper.logThrowable(e, "ChatImage");
                            } finally {
                                // Counting down in finally means a decode error still releases the
                                // waiting thread.
                                latch.countDown();
                            }

                        }
                    });

            // Blocks until the download either succeeded or failed
            latch.await();
            return result.element;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Subclasses override this to use a different mask.
     */
    protected int getMaskResId() {
        return maskResId;
    }

    public ChatImage(String id, Context ctx) {
        super(id, ctx);
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        this.maskResId = R.drawable.left_mask;
    }

    private final int maskResId;
}
