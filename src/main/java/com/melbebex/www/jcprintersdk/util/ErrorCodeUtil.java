/*
 * Maps an SDK error code to readable text. Callers shift the full code right by 8 first, so 256
 * gives 0x01 "cover open" and 5632 gives 0x16 "communication failure". The table is filled once
 * when the class loads and is only read after that.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Text for the SDK's error codes, looked up by the high byte (code >> 8), as the print tasks
 * report them: e.g. 256 cover open, 514 no paper, 5632 communication failure, 6147 page too wide.
 */
public class ErrorCodeUtil {

    /**
     * The key is the shifted code; the value is its text. The map is written only in the static
     * block, so concurrent reads see a fixed table.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(0x01, "cover open");
        MESSAGES.put(0x02, "no paper");
        MESSAGES.put(0x03, "battery voltage too low");
        MESSAGES.put(0x04, "battery voltage too high");
        MESSAGES.put(0x05, "print cancelled");
        MESSAGES.put(0x06, "invalid print data");
        MESSAGES.put(0x07, "print head too hot");
        MESSAGES.put(0x08, "printer fault");
        MESSAGES.put(0x09, "printer busy");
        MESSAGES.put(0x0A, "print head not found");
        MESSAGES.put(0x0B, "print head too cold");
        MESSAGES.put(0x0C, "print head open");
        MESSAGES.put(0x0D, "no ribbon");
        MESSAGES.put(0x0E, "ribbon does not match");
        MESSAGES.put(0x0F, "ribbon used up");
        MESSAGES.put(0x14, "RFID write failed");
        MESSAGES.put(0x15, "invalid page margin");
        MESSAGES.put(0x16, "communication failure");
        MESSAGES.put(0x18, "invalid page size");
        MESSAGES.put(0x19, "invalid page orientation");
        MESSAGES.put(0x1A, "image data error");
        // 0xFF maps to the same text that a missing code gets below.
        MESSAGES.put(0xFF, "unknown error");
    }

    private ErrorCodeUtil() {
    }

    /**
     * @param code the error code shifted right by 8
     * @return its description, or "unknown error" for a code with none
     */
    public static String errorCodeToMsg(int code) {
        // The code is boxed for the lookup: 6147 >> 8 is 24, which is 0x18 and gives "invalid page
        // size". Passing the unshifted 6147 finds no entry.
        String message = MESSAGES.get(code);
        // An unknown or unshifted code gives "unknown error" and never null.
        return message != null ? message : "unknown error";
    }
}
