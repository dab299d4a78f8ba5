package com.melbebex.www.jcprintersdk;

/**
 * T part listener of the printer command set. Marker type only; the command set discards it.
 */
public interface ListenerT {
}
