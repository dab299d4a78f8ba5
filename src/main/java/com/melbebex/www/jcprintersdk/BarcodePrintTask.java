/*
 * Provides one shared BarcodePrintTask, a ProtocolV4PrinterTask that adds nothing. It is built on
 * first request, with a second null check inside the class lock.
 */
package com.melbebex.www.jcprintersdk;

public class BarcodePrintTask extends ProtocolV4PrinterTask {
    public static BarcodePrintTask instance;

    public static BarcodePrintTask getInstance() {
        if (instance == null) {
            synchronized (BarcodePrintTask.class) {
                if (instance == null) {
                    instance = new BarcodePrintTask();
                }
            }
        }
        return instance;
    }

}
