/*
 * Lazily creates one shared instance of this BothSidesCuttingTask subclass, using a double-checked
 * lock so that concurrent first calls build it only once.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Singleton holder for a BothSidesCuttingTask task.
 */
public class InstanceHolder extends BothSidesCuttingTask {

    public static InstanceHolder instance;

    public static InstanceHolder getInstance() {
        if (instance == null) {
            synchronized (InstanceHolder.class) {
                if (instance == null) {
                    instance = new InstanceHolder();
                }
            }
        }
        return instance;
    }
}
