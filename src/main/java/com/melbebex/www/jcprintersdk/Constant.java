/*
 * Holds the numeric codes the tasks pass to their callbacks, in classes that cannot be
 * instantiated.
 */
package com.melbebex.www.jcprintersdk;

/**
 * Constants shared by the print tasks.
 */
public final class Constant {
    private Constant() {
    }

    /**
     * Error codes the tasks raise.
     */
    public static final class ErrorCode {
        /**
         * The printer did not answer or the stream failed (0x1600).
         */
        public static final int COMMUNICATION_EXCEPTION = 5632;

        private ErrorCode() {
        }
    }
}
