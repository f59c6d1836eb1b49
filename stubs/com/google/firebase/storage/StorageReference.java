// Replacement for Firebase Storage's StorageReference (not served here): works in this process. The object at a
// path is the file firebase-storage/<path> under the app's files dir (FirebaseApp's context); its download URL is
// that file's file:// Uri. Reads and writes are done at the call; listeners run on the main thread.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final List<String> path;

    StorageReference(List<String> path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..")) throw new IllegalArgumentException("Invalid path: " + pathString);
            childPath.add(segment);
        }
        return new StorageReference(childPath);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, bytes);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            File file = existingFile();
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("the maximum allowed size was exceeded (" + maxDownloadSizeBytes + " bytes)");
            }
            return Tasks.forResult(read(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }

    public Task<Uri> getDownloadUrl() {
        try {
            return Tasks.forResult(Uri.fromFile(existingFile()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        try {
            File file = existingFile();
            if (!file.delete()) throw new IOException("Could not delete " + this);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    File file() {
        File file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");
        for (String segment : path) file = new File(file, segment);
        return file;
    }

    File existingFile() throws FileNotFoundException {
        File file = file();
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + this);
        return file;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (String segment : path) s.append('/').append(segment);
        return s.length() == 0 ? "/" : s.toString();
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static void write(File file, byte[] bytes) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not make " + dir);
        // Written aside, then renamed: a reader of the file (another download of it) never sees it half written.
        File part = File.createTempFile(file.getName(), ".part", dir);
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(bytes);
        }
        if (!part.renameTo(file)) throw new IOException("Could not write " + file);
    }
}
