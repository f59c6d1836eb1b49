// Replacement for Firebase Storage's UploadTask (not served here): works in this process. Writes the bytes to the
// object's file (StorageReference) when made, then ends with a TaskSnapshot holding the object's download URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.e.StorageTask;

import java.io.File;
import java.io.IOException;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot implements StorageTask.ProvideError {
        private final Uri downloadUrl;
        private final Exception error;

        TaskSnapshot(Uri downloadUrl, Exception error) {
            this.downloadUrl = downloadUrl;
            this.error = error;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        @Override
        public Exception getError() {
            return error;
        }
    }

    UploadTask(StorageReference ref, byte[] bytes) {
        TaskSnapshot snapshot;
        try {
            File file = ref.file();
            StorageReference.write(file, bytes);
            snapshot = new TaskSnapshot(Uri.fromFile(file), null);
        } catch (IOException | RuntimeException e) {
            snapshot = new TaskSnapshot(null, e);
        }
        finish(snapshot);
    }
}
