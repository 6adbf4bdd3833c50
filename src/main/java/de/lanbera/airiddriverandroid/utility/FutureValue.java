package de.lanbera.airiddriverandroid.utility;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value that another thread sets later. The first of set and cancel completes it; later calls
 * change nothing.
 */
public class FutureValue<T> implements Future<T> {

    public interface CancelListener {
        void onCancel(boolean mayInterruptIfRunning);
    }

    private final CancelListener cancelListener;

    private boolean done = false;
    private boolean cancelled = false;
    private T value;

    /**
     * @param cancelListener called once when cancel completes this future, may be null
     */
    public FutureValue(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * @return true if this call completed the future
     */
    public synchronized boolean set(T value) {
        if (done) {
            return false;
        }
        this.value = value;
        done = true;
        notifyAll();
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            cancelled = true;
            notifyAll();
        }
        // Called outside the monitor, so the listener may wait for threads that use this future.
        if (cancelListener != null) {
            cancelListener.onCancel(mayInterruptIfRunning);
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized T get() throws InterruptedException {
        while (!done) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private T result() {
        if (cancelled) {
            throw new CancellationException();
        }
        return value;
    }
}
