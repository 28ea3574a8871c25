package com.briberia.monako.update.manager;

/**
 * Lets one process at a time (by name) run an update, a reset or a restart.
 */
public class UpdateLockManager {

    private String holder;

    /**
     * Thrown when another process holds the lock.
     */
    public static class LockNotAvailable extends Exception {

        private static final long serialVersionUID = 1L;

        public LockNotAvailable(String message) {
            super(message);
        }
    }

    /**
     * Takes the lock for the given process.
     *
     * @throws LockNotAvailable if another process holds it
     */
    public synchronized void checkAndAcquire(String processName) throws LockNotAvailable {
        if (holder != null && !holder.equals(processName)) {
            throw new LockNotAvailable("The update lock is held by '" + holder + "'.");
        }
        holder = processName;
    }

    /**
     * Frees the lock if the given process holds it.
     */
    public synchronized void release(String processName) {
        if (processName != null && processName.equals(holder)) {
            holder = null;
        }
    }
}
