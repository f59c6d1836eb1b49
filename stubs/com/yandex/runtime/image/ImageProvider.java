// Stand-in for the Yandex MapKit runtime (not served here): plain stand-in, written from the app's callers.
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An image for a placemark: an id and the bitmap. */
public abstract class ImageProvider {
    public abstract String getId();

    public abstract Bitmap getImage();

    public static ImageProvider fromBitmap(final Bitmap bitmap) {
        return new ImageProvider() {
            @Override
            public String getId() {
                return "bitmap:" + System.identityHashCode(bitmap);
            }

            @Override
            public Bitmap getImage() {
                return bitmap;
            }
        };
    }

    /** The drawable resource, decoded when first asked for. */
    public static ImageProvider fromResource(Context context, final int resourceId) {
        final Context app = context.getApplicationContext();
        return new ImageProvider() {
            private Bitmap bitmap;

            @Override
            public String getId() {
                return "resource:" + resourceId;
            }

            @Override
            public synchronized Bitmap getImage() {
                if (bitmap == null) bitmap = BitmapFactory.decodeResource(app.getResources(), resourceId);
                return bitmap;
            }
        };
    }
}
