/*
 * Stand-in for a vendor printer SDK's printer interface: a plain type written from the SDK's
 * callers, not the real library.
 */
package zpSDK.zpSDK;

/**
 * Settings of an opened printer.
 */
public interface PrinterInterface {

    /**
     * Sets the print darkness.
     *
     * @return true when the printer is open and took the value
     */
    boolean settingblackness(int blackness);
}
