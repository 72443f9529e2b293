// Stand-in for Google Play services' Task: a result or a failure that is set once; listeners
// are run on the main thread (posted to the main looper), also when added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.finish(result, null);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.finish(null, exception);
        return task;
    }

    /** Completes the task once; later calls are ignored. */
    public synchronized void finish(T result, Exception exception) {
        if (complete) return;
        complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<T> l : listeners) post(l);
        listeners.clear();
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) post(listener);
        else listeners.add(listener);
        return this;
    }

    private void post(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized T getResult() {
        // Real Task throws RuntimeExecutionException on failure and IllegalStateException while
        // incomplete; here an incomplete task gives null.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }
}
