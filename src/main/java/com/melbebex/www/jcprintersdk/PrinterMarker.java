package com.melbebex.www.jcprintersdk;

/**
 * Marker type only. It declares no methods.
 */
public interface PrinterMarker {
}
