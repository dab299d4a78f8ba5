/*
 * Holds one process-wide PrintTaskB16, created lazily with double-checked locking on a volatile
 * field so that racing threads get the same object.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterSingleton extends PrintTaskB16 {
    public static volatile PrinterSingleton instance = null;
    public static PrinterSingleton getInstance()
    {
        if(instance==null)
        {
            synchronized (PrinterSingleton.class) {

                if(instance == null)
                {
                    instance = new PrinterSingleton();
                }
            }
        }
        return instance;
    }
}
