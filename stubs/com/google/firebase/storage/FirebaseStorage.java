// Replacement for Firebase Storage (not served here): works in this process. Objects are files under the app's
// files dir (firebase-storage/<path>). Every bucket (the default one and each gs://<bucket> URL) is this one store:
// the app's buckets are placeholders for its one project's bucket, and it reads at one path what it wrote there.
package com.google.firebase.storage;

import java.util.ArrayList;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new ArrayList<String>());
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** gs://<bucket>/<path> */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (!fullUrl.startsWith("gs://")) throw new IllegalArgumentException("The storage Uri could not be parsed.");
        String rest = fullUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? getReference() : getReference(rest.substring(slash + 1));
    }
}
