/*
 * Lazily creates one shared DefaultPrintTask, using double-checked locking on a volatile field;
 * all behaviour comes from HighVersionPrinter.
 */
package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends HighVersionPrinter {
    public static volatile DefaultPrintTask instance = null;

    public static DefaultPrintTask getInstance() {
        if (instance == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance == null) {
                    instance = new DefaultPrintTask();
                }
            }
        }
        return instance;
    }

}
