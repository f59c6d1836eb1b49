// Stand-in for Firebase Dynamic Links (not served here): plain stand-in, no link server. A short link is made
// locally: https://<domain>/<code>, the code taken from a hash of the long link, and the pair is kept in the app's
// SharedPreferences. getDynamicLink reads the intent's data: a short link made here gives its long link, a link
// with a "link" parameter gives that parameter, any other link is taken as the deep link itself.
package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return Tasks.forResult(null);
        String known = prefs().getString(data.getHost() + data.getPath(), null);
        String param = data.isHierarchical() ? data.getQueryParameter("link") : null;
        Uri link = known != null ? Uri.parse(known) : param != null ? Uri.parse(param) : data;
        return Tasks.forResult(new PendingDynamicLinkData(link));
    }

    Task<ShortDynamicLink> shorten(String domain, Uri link) {
        if (domain == null || domain.isEmpty() || link == null) {
            return Tasks.forException(new IllegalArgumentException("A dynamic link needs a domain and a link"));
        }
        String code = code(link.toString());
        prefs().edit().putString(domain + "/" + code, link.toString()).apply();
        final Uri preview = new Uri.Builder().scheme("https").authority(domain).appendPath(code)
                .appendQueryParameter("d", "1").build();
        return Tasks.<ShortDynamicLink>forResult(() -> preview);
    }

    private static String code(String longLink) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(longLink.getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt((hash[i] & 0xff) % CODE_CHARS.length()));
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.firebase.dynamiclinks", Context.MODE_PRIVATE);
    }
}
