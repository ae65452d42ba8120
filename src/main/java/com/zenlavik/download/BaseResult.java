/*
 * Keeps a one-shot verdict under the object's own monitor: the first of success, fail, release, a
 * run-out wait or an interrupt sets done, and nothing later changes the verdict.
 * LegacyConnection.request waits with await and reads isTimeout to tell a silent camera from a
 * closed link.
 */
package com.zenlavik.download;

/**
 * The outcome of work done on another thread. The waiting side calls await (seconds) or waitFor
 * (milliseconds), or waitForResult without a limit; the working side ends the wait with success,
 * fail or release. A wait that runs out ends the result as cancelled and failed, so a late worker
 * can tell that nobody waits for it any more and its verdict no longer counts.
 */
public class BaseResult {

    /**
     * Set once and never cleared; it ends every wait loop and makes finish ignore later calls.
     */
    private boolean done;
    private boolean success;
    private boolean timeout;
    private boolean cancelled;

    public synchronized void success() {
        finish(true);
    }

    public synchronized void fail() {
        finish(false);
    }

    /** Ends the wait without a verdict of its own. */
    public synchronized void release() {
        // success can only become true together with done, so releasing an unfinished result
        // always leaves isSuccess false.
        finish(success);
    }

    private void finish(boolean success) {
        // The first verdict wins; a success after a timeout changes nothing.
        if (done)
            return;
        this.success = success;
        done = true;
        notifyAll();
    }

    public void await(int timeoutSec) {
        // Seconds to milliseconds in long arithmetic: 10 becomes 10 000.
        waitFor(timeoutSec * 1000L);
    }

    /** Waits until the working side ends the wait; an interrupt ends it as cancelled. */
    public synchronized void waitForResult() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException ex) {
                cancelled = true;
                done = true;
            }
        }
    }

    /** Returns true when the work ended before the time ran out. */
    public synchronized boolean waitFor(long timeoutMs) {
        // The deadline is fixed once, so a spurious wakeup, or a notify that leaves done false,
        // only waits out the time left, never longer.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done) {
            long left = end - System.currentTimeMillis();
            // A timeout sets timeout and cancelled together, while an interrupt sets only
            // cancelled, which is how callers tell them apart.
            if (left <= 0) {
                timeout = true;
                cancelled = true;
                done = true;
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException ex) {
                cancelled = true;
                done = true;
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isSuccess() {
        // Requires done, so a result that was never finished reads as no success.
        return done && success;
    }

    public synchronized boolean isTimeout() {
        return timeout;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
