// Stand-in for Firebase Realtime Database's ServerValue (not served here): the TIMESTAMP placeholder, which the
// in-memory database replaces with the time of the write (Repo.toNode).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
