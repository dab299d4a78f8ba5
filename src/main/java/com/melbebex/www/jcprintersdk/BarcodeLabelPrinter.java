/*
 * Provides one shared BarcodeLabelPrinter, a BothSidesCuttingTask that adds nothing. It is built
 * on first request inside a class lock, with the null test repeated under the lock.
 */
package com.melbebex.www.jcprintersdk;

public class BarcodeLabelPrinter extends BothSidesCuttingTask {
    public static BarcodeLabelPrinter instance;

    public static BarcodeLabelPrinter getInstance() {
        if (instance == null) {
            synchronized (BarcodeLabelPrinter.class) {
                if (instance == null) {
                    instance = new BarcodeLabelPrinter();
                }
            }
        }
        return instance;
    }
}
