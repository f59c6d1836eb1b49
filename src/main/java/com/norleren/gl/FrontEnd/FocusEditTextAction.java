/*
 * A stateless one-argument callback, shared through INSTANCE, that focuses the clicked view and
 * shows the soft keyboard; the view must be an EditText, or the cast in focusAndShowKeyboard
 * throws ClassCastException.
 */
package com.norleren.gl.FrontEnd;

import android.view.View;
import android.widget.EditText;

import kotlin.Unit;

final class FocusEditTextAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final FocusEditTextAction INSTANCE;

    FocusEditTextAction() {
        super(1);
    }

    public final void focusAndShowKeyboard(View it) {
        it.requestFocus();
        com.droid.extensions.views.ViewsKt.showKeyboard((EditText) it);
    }

    @Override
    public Object invoke(Object view) {
        this.focusAndShowKeyboard((View) view);
        return Unit.INSTANCE;
    }

    static {
        INSTANCE = new FocusEditTextAction();
    }
}
