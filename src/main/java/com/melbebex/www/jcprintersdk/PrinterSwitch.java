package com.melbebex.www.jcprintersdk;

public class PrinterSwitch {
    public static PrinterSwitch instance;
    public volatile boolean enabled = true;

    /**
     * Lazy creation holds the class lock, so all threads share one switch. enabled is volatile,
     * so a value written by one thread is seen by others.
     */
    public static synchronized PrinterSwitch getInstance() {
        if (instance == null) {
            instance = new PrinterSwitch();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
