/*
 * Serves an app drawable, found by resource name, as a runtime image: the name doubles as the
 * image id, and the bitmap is decoded once in the constructor and returned as-is by every getImage
 * call.
 */
package com.yandex.mapkit.panorama.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yandex.runtime.image.ImageProvider;

class ImageResourcesProvider extends ImageProvider {
    private final String id;
    private final Bitmap bitmap;

    public static boolean isImageResourceAvailable(String path) {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        // getIdentifier returns 0 when the package has no drawable of that name, so any nonzero id
        // means the resource exists.
        return  context.getResources().getIdentifier(
                path,
                "drawable",
                context.getPackageName()) != 0;
    }

    public ImageResourcesProvider(String id) {
        this.id = id;
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        int resourceId = context.getResources().getIdentifier(
                id,
                "drawable",
                context.getPackageName());
        bitmap  = BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Bitmap getImage() {
        return bitmap;
    }
}
