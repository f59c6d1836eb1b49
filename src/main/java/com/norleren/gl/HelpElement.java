/*
 * Parses one help entry from JSON into a title and an array of styled text parts, one per entry in
 * the "rows" array. The title, the rows and each row's text are required, so a missing key throws
 * JSONException; the other keys are optional.
 */
package com.norleren.gl;

import android.graphics.Typeface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HelpElement {
    private final String title;
    private final HelpElementPart[] parts;

    public HelpElement(JSONObject content) throws JSONException {
        String title = content.getString("title");
        this.title = title;
        JSONArray rows = content.getJSONArray("rows");
        HelpElementPart[] parts = new HelpElementPart[rows.length()];
        for (int i = 0; i < parts.length; i++) {
            JSONObject row = rows.getJSONObject(i);
            String text = row.getString("text");
            // Missing expanded text becomes an empty string, which HelpElementPart reads as having
            // no expansion.
            String expandedText = row.has("expanded_text") ? row.getString("expanded_text") : "";
            HelpElementPart part = new HelpElementPart(text, expandedText);
            if (row.has("font")) {
                String font = row.getString("font");
                if (font != null) {
                    // A one-letter string hashes to its char code, so 98 and 105 preselect "b" and
                    // "i"; any other font value leaves the default typeface.
                    switch (font.hashCode()) {
                        case 98:
                            if (font.equals("b")) {
                                part.setTypeface(Typeface.DEFAULT_BOLD);
                                break;
                            }
                            break;
                        case 105:
                            if (font.equals("i")) {
                                part.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                                break;
                            }
                            break;
                    }
                }
                // Size is read only inside the font branch, so a row with "size" but no "font"
                // keeps the default of 16.
                if (row.has("size")) {
                    part.setTextSize(row.getInt("size"));
                }
            }
            parts[i] = part;
        }
        this.parts = parts;
    }

    public final String getTitle() {
        return this.title;
    }

    public final HelpElementPart[] getParts() {
        return this.parts;
    }
}
