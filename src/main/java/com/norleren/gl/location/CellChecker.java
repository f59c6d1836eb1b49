package com.norleren.gl.location;

import com.b.a.b_2;

/**
 * There is one shared instance, and the private constructor prevents any other.
 */
public final class CellChecker extends b_2 {
    private CellChecker() {
    }

    public static final CellChecker instance = new CellChecker();
}
