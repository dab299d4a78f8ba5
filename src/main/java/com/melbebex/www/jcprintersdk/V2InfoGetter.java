/*
 * Adds only a capability holder to ProtocolV4InfoQuery; applyConfig stores the given reference, so
 * later changes to that ConfigBean show through.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

/**
 * Info getter of ProtocolV2Printer (protocol 4 and above). It queries as ProtocolV4InfoQuery
 * does and keeps the capability block the printer reported at connect time.
 */
public class V2InfoGetter extends ProtocolV4InfoQuery {

    /**
     * The printer's capabilities; null until applyConfig is called.
     */
    public ConfigBean config;

    public void applyConfig(ConfigBean config) {
        this.config = config;
    }
}
