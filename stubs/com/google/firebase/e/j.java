// Replacement for Firebase Storage's StorageTask (not served here), under the renamed name the first commit's y.java
// and z.java use: works in this process. A storage task (UploadTask, FileDownloadTask) ends with a snapshot (a_2,
// whose a() is the error it failed with, or null); its success listeners are called through y and its failure
// listeners through z, on the main thread (or the listener's Executor).
package com.google.firebase.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class j<R extends j.a_2> extends Task<R> {
    /** A storage task's result. */
    public interface a_2 {
        /** The error the task failed with, or null. */
        Exception a();
    }

    private static final class Pending {
        final Object listener;
        final Executor executor;
        final boolean success;

        Pending(Object listener, Executor executor, boolean success) {
            this.listener = listener;
            this.executor = executor;
            this.success = success;
        }
    }

    private final List<Pending> pending = new ArrayList<>();
    private R result;

    /** Ends the task with its snapshot and calls the listeners added so far. */
    protected final void finish(R snapshot) {
        List<Pending> waiting;
        synchronized (this) {
            result = snapshot;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : waiting) deliver(p, snapshot);
    }

    private j<R> listen(Object listener, Executor executor, boolean success) {
        Pending p = new Pending(listener, executor, success);
        R done;
        synchronized (this) {
            done = result;
            if (done == null) pending.add(p);
        }
        if (done != null) deliver(p, done);
        return this;
    }

    private void deliver(Pending p, final R snapshot) {
        if ((snapshot.a() == null) != p.success) return;
        // y (success) and z (failure) are the first commit's src/main/java/com/google/firebase/e files.
        final o via = p.success ? new y(this) : new z(this);
        final Object listener = p.listener;
        Runnable call = () -> via.a(listener, snapshot);
        if (p.executor != null) p.executor.execute(call);
        else new Handler(Looper.getMainLooper()).post(call);
    }

    @Override
    public synchronized boolean isComplete() {
        return result != null;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return result != null && result.a() == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public synchronized R getResult() {
        if (result == null) throw new IllegalStateException("Task is not yet complete");
        if (result.a() != null) throw new RuntimeExecutionException(result.a());
        return result;
    }

    @Override
    public synchronized <X extends Throwable> R getResult(Class<X> type) throws X {
        if (result != null && type.isInstance(result.a())) throw type.cast(result.a());
        return getResult();
    }

    @Override
    public synchronized Exception getException() {
        return result == null ? null : result.a();
    }

    @Override
    public j<R> addOnSuccessListener(OnSuccessListener<? super R> listener) {
        return listen(listener, null, true);
    }

    @Override
    public j<R> addOnSuccessListener(Executor executor, OnSuccessListener<? super R> listener) {
        return listen(listener, executor, true);
    }

    @Override
    public j<R> addOnSuccessListener(Activity activity, OnSuccessListener<? super R> listener) {
        return listen(listener, null, true);
    }

    @Override
    public j<R> addOnFailureListener(OnFailureListener listener) {
        return listen(listener, null, false);
    }

    @Override
    public j<R> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(listener, executor, false);
    }

    @Override
    public j<R> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return listen(listener, null, false);
    }
}
