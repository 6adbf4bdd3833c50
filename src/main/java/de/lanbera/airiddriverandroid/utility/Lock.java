package de.lanbera.airiddriverandroid.utility;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock; every lock() needs its own unlock() by the same thread.
 */
public class Lock {

    private final ReentrantLock lock;

    /**
     * @param fair true to grant the lock to the longest waiting thread first
     */
    public Lock(boolean fair) {
        lock = new ReentrantLock(fair);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
