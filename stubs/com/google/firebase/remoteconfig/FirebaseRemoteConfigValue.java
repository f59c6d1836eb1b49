// Replacement for Firebase Remote Config's FirebaseRemoteConfigValue (not served here): one config value as text;
// a key with no value reads as "", 0 and false.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong();

    boolean asBoolean();

    String asString();
}
