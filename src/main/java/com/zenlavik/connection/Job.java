package com.zenlavik.connection;

/**
 * A job that is started with parameters, can be cancelled or refreshed,
 * and reports to {@link ResultCallback} listeners.
 */
public abstract class Job {

    public abstract void addListener(ResultCallback callback);

    /**
     * A call with no arguments passes a zero-length array.
     */
    public abstract void execute(String... params);

    public abstract void cancel();

    public abstract void refresh();

}
