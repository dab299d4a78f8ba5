/*
 * Caches the last combined-info read of one printer: DataCheck.checkPrinterInformation fills a new
 * instance, and setData copies it into the cache. The version setters map null to "-1",
 * refreshData restores the defaults so the next read queries the printer again, and toNumber turns
 * version text into a double for comparisons.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * Cached information read from the connected printer. A version of "-1" or "-2" means it has not
 * been read, and JCPrinter queries the printer again.
 */
public class PrinterInfo {
    /**
     * These fields are public, and assigning them directly skips the null mapping that the setters
     * apply.
     */
    public String printerHardwareVersion = "-1";
    public String printerSoftwareVersion = "-1";
    /**
     * 0 when the combined info was read, -3 when the printer does not support the request, -2 when
     * it failed or the printer was busy.
     */
    public int isSupportGetPrinterInfo = -2;
    /**
     * Both RFID flags stay false until a reply sets them.
     */
    public boolean supportRfid;
    public boolean printerSupportWriteRfid;

    public String getPrinterHardwareVersion() {
        return printerHardwareVersion;
    }

    /**
     * A null version is stored as "-1", so callers can compare the cached value without checks.
     */
    public void setPrinterHardwareVersion(String printerHardwareVersion) {
        this.printerHardwareVersion = printerHardwareVersion == null ? "-1" : printerHardwareVersion;
    }

    public String getPrinterSoftwareVersion() {
        return printerSoftwareVersion;
    }

    public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
        this.printerSoftwareVersion = printerSoftwareVersion == null ? "-1" : printerSoftwareVersion;
    }

    /**
     * The hardware version as a number, for example "3.10" gives 3.1. An unread or malformed version
     * gives -1.
     */
    public double getPrinterHardwareVersionNumber() {
        return toNumber(printerHardwareVersion);
    }

    /**
     * Uses the same conversion as the hardware version.
     */
    public double getPrinterSoftwareVersionNumber() {
        return toNumber(printerSoftwareVersion);
    }

    public int getIsSupportGetPrinterInfo() {
        return isSupportGetPrinterInfo;
    }

    public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
        this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
    }

    public boolean isSupportRfid() {
        return supportRfid;
    }

    public void setSupportRfid(boolean supportRfid) {
        this.supportRfid = supportRfid;
    }

    public boolean isPrinterSupportWriteRfid() {
        return printerSupportWriteRfid;
    }

    public void setPrinterSupportWriteRfid(boolean printerSupportWriteRfid) {
        this.printerSupportWriteRfid = printerSupportWriteRfid;
    }

    /**
     * Copies every field of another instance into this one.
     */
    public void setData(PrinterInfo info) {
        // A null source leaves the cache unchanged.
        if (info == null) {
            return;
        }
        // Goes through the setters, so a null version in the source still becomes "-1".
        setPrinterHardwareVersion(info.printerHardwareVersion);
        setPrinterSoftwareVersion(info.printerSoftwareVersion);
        isSupportGetPrinterInfo = info.isSupportGetPrinterInfo;
        supportRfid = info.supportRfid;
        printerSupportWriteRfid = info.printerSupportWriteRfid;
    }

    /**
     * Resets the cache to its defaults, so the next read queries the printer.
     */
    public void refreshData() {
        printerHardwareVersion = "-1";
        printerSoftwareVersion = "-1";
        isSupportGetPrinterInfo = -2;
        supportRfid = false;
        printerSupportWriteRfid = false;
    }

    /**
     * Trims the text, then parses it. "4.10" gives 4.1 and "4.09" gives 4.09, so versions compare
     * in the right order. "-2" gives -2, while text such as "1.2.3" or a null throws and gives -1.
     */
    public static double toNumber(String version) {
        try {
            return Double.parseDouble(version.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "PrinterInfo{hardware=" + printerHardwareVersion + ", software=" + printerSoftwareVersion
                + ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo + ", supportRfid=" + supportRfid
                + ", printerSupportWriteRfid=" + printerSupportWriteRfid + "}";
    }
}
