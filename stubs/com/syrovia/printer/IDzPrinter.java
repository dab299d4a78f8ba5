/*
 * Stand-in for a vendor printer SDK's printer types: plain types written from the SDK's callers,
 * not the real library.
 */
package com.syrovia.printer;

/**
 * Types shared by {@code com.syrovia.lpapi.LPAPI} and its callers.
 */
public interface IDzPrinter {

    /** Connection state of the printer. */
    enum PrinterState {
        Disconnected,
        Connecting,
        Connected,
        Printing
    }

    /** How the printer is reached. */
    enum AddressType {
        SPP
    }

    /**
     * Why a print did not finish; the SDK reads these by name.
     */
    enum PrintFailReason {
        IsRotating, VolTooLow, VolTooHigh, TphNotFound, TphTooHot, TphTooCold, TphOpened, CoverOpened,
        No_Paper, No_Ribbon, Unmatched_Ribbon, Usedup_Ribbon, Usedup_Ribbon2, Timeout, Cancelled, Other,
        IsPrinting
    }

    /** A printer's address. */
    class PrinterAddress {
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
        }

        @Override
        public String toString() {
            return macAddress + "(" + addressType + ")";
        }
    }

    /**
     * What the printer reports about itself. The stand-in device starts with the values its
     * starter gives (see {@code LPAPI}).
     */
    class PrinterInfo {
        /** Hardware version. */
        public String deviceVersion;
        /** Firmware version. */
        public String softwareVersion;
        /** Print width in millimetres. */
        public int deviceWidth;

        public PrinterInfo(String deviceVersion, String softwareVersion, int deviceWidth) {
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceWidth = deviceWidth;
        }
    }
}
