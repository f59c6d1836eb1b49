// Replacement for Firebase Storage's StorageTask (not served here): works in this process. A storage task (UploadTask,
// FileDownloadTask) ends with a snapshot (ProvideError, whose getError() is the error it failed with, or null); its
// success listeners are called through SuccessRaiser and its failure listeners through FailureRaiser, on the main
// thread (or the listener's Executor).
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

public abstract class StorageTask<R extends StorageTask.ProvideError> extends Task<R> {
    /** A storage task's result. */
    public interface ProvideError {
        /** The error the task failed with, or null. */
        Exception getError();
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

    private StorageTask<R> listen(Object listener, Executor executor, boolean success) {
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
        if ((snapshot.getError() == null) != p.success) return;
        // SuccessRaiser and FailureRaiser are the first commit's src/main/java/com/google/firebase/e files.
        final OnRaise via = p.success ? new SuccessRaiser(this) : new FailureRaiser(this);
        final Object listener = p.listener;
        Runnable call = () -> via.raise(listener, snapshot);
        if (p.executor != null) p.executor.execute(call);
        else new Handler(Looper.getMainLooper()).post(call);
    }

    @Override
    public synchronized boolean isComplete() {
        return result != null;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return result != null && result.getError() == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public synchronized R getResult() {
        if (result == null) throw new IllegalStateException("Task is not yet complete");
        if (result.getError() != null) throw new RuntimeExecutionException(result.getError());
        return result;
    }

    @Override
    public synchronized <X extends Throwable> R getResult(Class<X> type) throws X {
        if (result != null && type.isInstance(result.getError())) throw type.cast(result.getError());
        return getResult();
    }

    @Override
    public synchronized Exception getException() {
        return result == null ? null : result.getError();
    }

    @Override
    public StorageTask<R> addOnSuccessListener(OnSuccessListener<? super R> listener) {
        return listen(listener, null, true);
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Executor executor, OnSuccessListener<? super R> listener) {
        return listen(listener, executor, true);
    }

    @Override
    public StorageTask<R> addOnSuccessListener(Activity activity, OnSuccessListener<? super R> listener) {
        return listen(listener, null, true);
    }

    @Override
    public StorageTask<R> addOnFailureListener(OnFailureListener listener) {
        return listen(listener, null, false);
    }

    @Override
    public StorageTask<R> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(listener, executor, false);
    }

    @Override
    public StorageTask<R> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return listen(listener, null, false);
    }
}
