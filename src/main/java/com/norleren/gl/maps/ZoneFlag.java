/*
 * Defines the map overlay for a geozone flag with a selected state, and holds a shared renderer
 * that turns a zone name into a flag bitmap. The renderer lays out a text label on the flag
 * background off-screen and draws it into a bitmap sized to that label.
 */
package com.norleren.gl.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.norleren.gl.KGL;
import com.norleren.gl.MainActivity;

import gl.kid.alert.R;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public interface ZoneFlag extends Overlay {
    FlagBitmaps bitmaps = FlagBitmaps.instance;

    public void setFlagSelected(boolean selected);

    boolean getFlagSelected();

    public static final class FlagBitmaps {

        static final FlagBitmaps instance = new FlagBitmaps();

        @NotNull
        public final Bitmap renderFlag(@NotNull String name) {
            Intrinsics.checkParameterIsNotNull(name, "name");
            // The main activity must still be alive to serve as the view context. If the weak
            // reference is absent or cleared, Intrinsics.throwNpe throws.
            WeakReference<MainActivity> reference = KGL.Companion.getMainActivityRef();
            if (reference == null) Intrinsics.throwNpe();
            MainActivity activity = reference.get();
            if (activity == null) Intrinsics.throwNpe();
            TextView flag = new TextView(activity);
            flag.setBackgroundResource(R.drawable.blue_flag);
            flag.setText(name);
            org.jetbrains.anko.Sdk25PropertiesKt.setTextColor(flag, Color.WHITE);
            flag.setGravity(Gravity.CENTER);
            // An UNSPECIFIED spec with size 0 lets the label take its natural size, so a longer
            // name gives a wider bitmap.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            flag.measure(measureSpec, measureSpec);
            Bitmap flagImage = Bitmap.createBitmap(flag.getMeasuredWidth(), flag.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flagImage);
            // Layout must happen before draw, so that the view has bounds matching the bitmap.
            flag.layout(0, 0, flag.getMeasuredWidth(), flag.getMeasuredHeight());
            flag.draw(canvas);
            Intrinsics.checkExpressionValueIsNotNull(flagImage, "flagImage");
            return flagImage;
        }

        private FlagBitmaps() {
        }
    }
}
