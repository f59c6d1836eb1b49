/*
 * Single shared Kotpref preferences model with no properties of its own, reached through instance.
 */
package com.norleren.gl.location;

import com.chibatching.kotpref.KotprefModel;

public final class CellChecker extends KotprefModel {
    private CellChecker() {
    }

    public static final CellChecker instance = new CellChecker();
}
