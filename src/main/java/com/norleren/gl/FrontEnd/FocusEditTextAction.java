package com.norleren.gl.FrontEnd;

import android.view.View;
import android.widget.EditText;

import c.q;

final class FocusEditTextAction extends c.d.b.k implements c.d.a.b_2 {
    public static final FocusEditTextAction INSTANCE;

    FocusEditTextAction() {
        super(1);
    }

    /**
     * One shared stateless instance; the view must be an EditText or the cast fails.
     */
    public final void focusAndShowKeyboard(View it) {
        it.requestFocus();
        com.d.a.b.h.a((EditText) it);
    }

    @Override
    public Object invoke(Object view) {
        this.focusAndShowKeyboard((View) view);
        return q.a;
    }

    static {
        INSTANCE = new FocusEditTextAction();
    }
}
