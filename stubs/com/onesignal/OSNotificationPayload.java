// Replacement for OneSignal SDK 3.x (not served here): the payload of one post, read from the post as sent.
package com.onesignal;

import org.json.JSONObject;

import java.util.UUID;

public class OSNotificationPayload {
    public String notificationID;
    public String templateId;
    public String title;
    public String body;
    public JSONObject additionalData;
    public String launchURL;
    public String collapseId;
    public String rawPayload;

    OSNotificationPayload(JSONObject post) {
        notificationID = post.optString("id", UUID.randomUUID().toString());
        templateId = post.optString("template_id", null);
        title = english(post.optJSONObject("headings"));
        body = english(post.optJSONObject("contents"));
        additionalData = post.optJSONObject("data");
        launchURL = post.optString("url", null);
        collapseId = post.optString("collapse_id", null);
        rawPayload = post.toString();
    }

    /**
     * Reads only the "en" text of a headings or contents map; a missing map or a missing "en"
     * entry gives null.
     */
    private static String english(JSONObject texts) {
        return texts == null ? null : texts.optString("en", null);
    }
}
