// Stand-in for Cloud Functions for Firebase (not served here): plain stand-in, the server side done in this process.
// purchaseVerification6 always refuses (no purchase is verified here, so no premium is granted through it).
// cleaner3 {famkey}: removes the family's chat photos, i.e. the Storage objects <famkey>/<id> named by the chat
// messages "firebasestorage://<id>" under msg/<famkey> of every database, and answers {status: 200, count}.
// Any other name fails as not found.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    private static final String PHOTO = "firebasestorage://";

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    Task<HttpsCallableResult> run(String name, Object data) {
        if ("purchaseVerification6".equals(name)) {
            // Failures here are plain Exceptions whose message begins with the error code's name.
            // The Cloud Functions SDK fails with a FirebaseFunctionsException whose getCode()
            // gives the code, so a caller that checks the exception's type or code sees neither
            // here.
            return Tasks.forException(new Exception("PERMISSION_DENIED: the purchase could not be verified"));
        }
        if ("cleaner3".equals(name)) {
            Object famkey = data instanceof Map ? ((Map<?, ?>) data).get("famkey") : null;
            if (!(famkey instanceof String) || ((String) famkey).isEmpty()) {
                return Tasks.forException(new Exception("INVALID_ARGUMENT: famkey is required"));
            }
            return cleanChatPhotos((String) famkey);
        }
        return Tasks.forException(new Exception("NOT_FOUND: no callable function named " + name));
    }

    private Task<HttpsCallableResult> cleanChatPhotos(final String famkey) {
        final TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        final List<FirebaseDatabase> databases = FirebaseDatabase.getInstances();
        final Set<String> ids = new LinkedHashSet<>();
        final int[] pending = {databases.size()};
        if (databases.isEmpty()) {
            deletePhotos(famkey, ids, result);
            return result.getTask();
        }
        for (FirebaseDatabase db : databases) {
            db.getReference("msg").child(famkey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    for (DataSnapshot message : snapshot.getChildren()) {
                        Object text = message.child("message").getValue();
                        if (text instanceof String && ((String) text).startsWith(PHOTO)) {
                            ids.add(((String) text).substring(PHOTO.length()));
                        }
                    }
                    if (--pending[0] == 0) deletePhotos(famkey, ids, result);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (--pending[0] == 0) deletePhotos(famkey, ids, result);
                }
            });
        }
        return result.getTask();
    }

    private static void deletePhotos(String famkey, Set<String> ids, final TaskCompletionSource<HttpsCallableResult> result) {
        final List<Task<Void>> deletions = new ArrayList<>();
        for (String id : ids) {
            try {
                deletions.add(FirebaseStorage.getInstance().getReference(famkey).child(id).delete());
            } catch (IllegalArgumentException notAnObjectName) {
                // an id such as ".." names no photo of this family
            }
        }
        Tasks.whenAllComplete(deletions).addOnCompleteListener(done -> {
            int count = 0;
            for (Task<Void> deletion : deletions) if (deletion.isSuccessful()) count++;
            Map<String, Object> answer = new HashMap<>();
            answer.put("status", 200);
            answer.put("count", count);
            result.setResult(new HttpsCallableResult(answer));
        });
    }
}
