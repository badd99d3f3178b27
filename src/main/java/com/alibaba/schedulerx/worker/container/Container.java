package com.alibaba.schedulerx.worker.container;

/**
 * Runs one task for the master and can stop it.
 */
public interface Container {

    void start();

    /**
     * Called on the actor's thread while start runs on a pool thread.
     */
    void kill();
}
