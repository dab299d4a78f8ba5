package com.melbebex.www.jcprintersdk;

/**
 * S part listener of the printer command set. Marker type only; it declares no methods and the
 * command set discards it.
 */
public interface PrinterMarker {
}
