// Replacement for Firebase Remote Config (not served here): works in this process. setDefaults reads the app's XML
// resource (<defaultsMap><entry><key>..</key><value>..</value></entry>...) and getValue answers from it. There is
// no config server here: fetch succeeds with nothing new, and activateFetched has nothing to activate, so the
// defaults stay in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) key = parser.nextText().trim();
                else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) value = parser.nextText();
                else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) values.put(key, value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read the remote config defaults (resource " + resourceId + ")", e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
    }

    /** For tests only: the config server's value for key, in force at once (setDefaults brings the defaults back). */
    public synchronized void setValueForTest(String key, String value) {
        defaults.put(key, value);
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        final String value = defaults.get(key);
        return new FirebaseRemoteConfigValue() {
            @Override
            public long asLong() {
                if (value == null) return 0L;
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
                }
            }

            @Override
            public boolean asBoolean() {
                if (value == null) return false;
                if (TRUE.matcher(value.trim()).matches()) return true;
                if (FALSE.matcher(value.trim()).matches()) return false;
                throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
            }

            @Override
            public String asString() {
                return value == null ? "" : value;
            }
        };
    }

    /** No config server here: the fetch brings no values. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** False: no fetched values to activate. */
    public boolean activateFetched() {
        return false;
    }
}
