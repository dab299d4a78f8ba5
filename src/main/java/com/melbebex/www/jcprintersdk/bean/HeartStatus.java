package com.melbebex.www.jcprintersdk.bean;

/**
 * The latest state reported by the heartbeat. JCPrinter stores a new one in
 * PrinterConstants.heartStatus for each heartbeat thread.
 */
public class HeartStatus {
    /**
     * Non-zero while the printer last reported itself busy; a 0xC4 heartbeat reply sets it back
     * to 0.
     */
    public int lastFreeOrBusy = 0;
}
