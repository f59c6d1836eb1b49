/*
 * A Pushable whose JSON asks for a stored template, by templateId, to be sent to the given player
 * ids with the base class's ttl, rather than carrying its own text. Its value is always empty and
 * its type is never assigned, so getType returns 0.
 */
package com.norleren.gl.backend;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TemplateNotification extends Pushable {
    private int type;
    private final String templateId;
    private final String value;

    @Override
    protected JSONObject json(String ids) {
        try {
            Intrinsics.checkParameterIsNotNull(ids, "ids");
            // ids goes between the brackets exactly as given, so it must already be a
            // comma-separated list of quoted ids, such as "a","b".
            return new JSONObject("{\n        \"include_player_ids\":[" + ids + "],\n        \"template_id\":\"" + this.templateId + "\",\n        \"ttl\":" + getTtl() + "\n    }");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public TemplateNotification(String templateId) {
        Intrinsics.checkParameterIsNotNull(templateId, "templateId");
        this.templateId = templateId;
        this.value = "";
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
