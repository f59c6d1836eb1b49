/*
 * InviteCodeDialog applies this to every view of its content column through applyRecursively;
 * layout only supplies the context for the dip conversion.
 */
package com.norleren.gl.FrontEnd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import kotlin.Unit;

import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko.DimensionsKt;

/**
 * Replaces a view's layout params with WRAP_CONTENT plus a top margin of dip(16). Buttons
 * also get the same bottom margin.
 */
final class MarginApplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    final _LinearLayout layout;

    public final void applyMargins(View it) {
        // LinearLayouts are skipped, so nested containers keep the params their parent gave them.
        if (!(it instanceof LinearLayout)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = DimensionsKt.dip(layout.getContext(), 16);
            if (it instanceof Button) {
                params.bottomMargin = DimensionsKt.dip(layout.getContext(), 16);
            }

            // The params are replaced, not edited, so any width, weight or margin set earlier is
            // lost.
            it.setLayoutParams((ViewGroup.LayoutParams) params);
        }
    }

    @Override
    public Object invoke(Object o) {
        applyMargins((View) o);
        return Unit.INSTANCE;
    }

    MarginApplier(_LinearLayout layout) {
        super(1);
        this.layout = layout;
    }
}
