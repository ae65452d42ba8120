package com.zenlavik.connection;

/**
 * A discovery that runs in the background and reports to its own callback until it ends or is
 * cancelled.
 */
public abstract class DiscoveryBase {

    /** Stops the discovery early. */
    public abstract void cancel();
}
