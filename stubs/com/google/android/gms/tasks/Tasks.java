// Stand-in for Play services' Tasks: blocking waits for a Task off the main thread.
package com.google.android.gms.tasks;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task that reports isCanceled ends both awaits with an ExecutionException wrapping its
 * exception, where Play services throws a CancellationException.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        latch(task).await();
        return outcome(task);
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!latch(task).await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        return outcome(task);
    }

    private static CountDownLatch latch(Task<?> task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        CountDownLatch latch = new CountDownLatch(1);
        task.addOnCompleteListener(Runnable::run, t -> latch.countDown());
        return latch;
    }

    private static <T> T outcome(Task<T> task) throws ExecutionException {
        if (task.isSuccessful()) return task.getResult();
        throw new ExecutionException(task.getException());
    }
}
