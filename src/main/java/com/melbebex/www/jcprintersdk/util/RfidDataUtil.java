/*
 * Builds the RFID parameter map that is returned when the printer is not queried, with the same
 * seven keys a real answer carries.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * RFID parameter maps used when the printer is not asked.
 */
public class RfidDataUtil {

    private RfidDataUtil() {
    }

    /**
     * The seven RFID keys with placeholder values: "" for the text fields, and for the numbers -1
     * (failed, the printer is not connected) when {@code linkLost} is true, otherwise -3 (not
     * supported).
     */
    public static Map<String, Object> getDefaultRfidParam(boolean linkLost) {
        // -1 means the link is lost and -3 means the feature is unsupported. All four numeric
        // fields get the same code.
        int code = linkLost ? -1 : -3;
        // A new map on each call, sized for the seven entries, so a caller can change it without
        // affecting any other caller.
        Map<String, Object> param = new HashMap<>(7);
        param.put("RfidUuid", "");
        param.put("RfidBarCode", "");
        param.put("RfidBatchSerialNumber", "");
        param.put("RfidAllPaperMetres", code);
        param.put("RfidUsedPaperMetres", code);
        param.put("RfidConsumablesType", code);
        param.put("RfidDefaultState", code);
        return param;
    }
}
