// Replacement for Firebase Storage's FileDownloadTask (not served here): works in this process. Copies the object's
// file (StorageReference) to the destination file when made, then ends with a TaskSnapshot.
package com.google.firebase.storage;

import com.google.firebase.e.StorageTask;

import java.io.File;
import java.io.IOException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot implements StorageTask.ProvideError {
        private final Exception error;

        TaskSnapshot(Exception error) {
            this.error = error;
        }

        @Override
        public Exception getError() {
            return error;
        }
    }

    FileDownloadTask(StorageReference ref, File destination) {
        TaskSnapshot snapshot;
        try {
            StorageReference.write(destination, StorageReference.read(ref.existingFile()));
            snapshot = new TaskSnapshot(null);
        } catch (IOException | RuntimeException e) {
            snapshot = new TaskSnapshot(e);
        }
        finish(snapshot);
    }
}
