/*
 * Receives log output as a tag plus message text through its single log method.
 */
package com.melbebex.www.jcprintersdk;

public interface LogListener {
    void log(String tag, String log);
}
