package com.norleren.gl.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.droid.extensions.uithread.UiThread;
import com.droid.extensions.views.ViewsKt;
import com.google.firebase.storage.FirebaseStorage;
import com.norleren.gl.model.ChatNotification;
import com.norleren.gl.session.ExtensionsKt;
import com.norleren.gl.session.LogHelper;

import gl.kid.alert.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A picture this user sent to the chat: loaded like the others' pictures (ChatImage), cut to the right-hand
 * bubble. sendImage sends a new one: the picture is scaled, uploaded to Storage under the family
 * (&lt;familyKey&gt;/&lt;id&gt;, where ChatImage downloads it) and then announced as the chat message
 * "firebasestorage://&lt;id&gt;"; the picked Uri is kept in the "uri" preferences under the id, for opening it.
 */
public final class ChatImageBubble extends ChatImage {
    private static final String TAG = "ChatImageBubble";
    /** Longest side of a sent picture, in pixels */
    private static final int MAX_SIDE = 1280;
    private static final int WEBP_QUALITY = 80;

    /** A new picture, under a new id. */
    public ChatImageBubble(Context ctx) {
        this(ctx, UUID.randomUUID().toString());
    }

    public ChatImageBubble(Context ctx, String id) {
        super(id, ctx);
    }

    @Override
    protected String getUrl() {
        return "chat_right";
    }

    @Override
    protected int getMaskResId() {
        return R.drawable.right_mask;
    }

    /** Sends the picture at uri; decoding and scaling run off the main thread. */
    public void sendImage(final Uri uri) {
        final Context context = getContext();
        final String id = getCacheKey();
        final String familyKey = ExtensionsKt.getKglFromContext(context).getFamilyKey();
        context.getSharedPreferences("uri", Context.MODE_PRIVATE).edit().putString(id, uri.toString()).apply();
        new Thread(() -> {
            final byte[] picture;
            try {
                picture = encode(context, uri);
            } catch (IOException | RuntimeException e) {
                LogHelper.logThrowable(e, TAG);
                showFailure(context);
                return;
            }
            FirebaseStorage.getInstance()
                    .getReferenceFromUrl("gs://storage-bucket.example")
                    .child(familyKey)
                    .child(id)
                    .putBytes(picture)
                    .addOnSuccessListener(snapshot -> {
                        ChatNotification message = new ChatNotification("firebasestorage://" + id);
                        Uri downloadUrl = snapshot.getDownloadUrl();
                        if (downloadUrl != null) message.setDownloadUrl(downloadUrl.toString());
                        message.send(null, null);
                    })
                    .addOnFailureListener(e -> {
                        LogHelper.logThrowable(e, TAG);
                        showFailure(context);
                    });
        }, TAG).start();
    }

    /** The picture turned upright, scaled to MAX_SIDE at most, as WEBP. */
    private static byte[] encode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not a picture: " + uri);
        // Halve while the longest side stays at least twice MAX_SIDE; the final scaling below is exact
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Could not decode " + uri);
        bitmap = ExtensionsKt.correctOrientation(bitmap, context, uri);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, WEBP_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("Can't open " + uri);
        return in;
    }

    private static void showFailure(final Context context) {
        UiThread.getHandler().post(() -> ViewsKt.toast(context, R.string.upload_failed));
    }
}
