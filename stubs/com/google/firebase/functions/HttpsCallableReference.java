// Stand-in for Cloud Functions for Firebase's HttpsCallableReference (not served here): one callable by name; see
// FirebaseFunctions for what each does.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return FirebaseFunctions.getInstance().run(name, data);
    }
}
