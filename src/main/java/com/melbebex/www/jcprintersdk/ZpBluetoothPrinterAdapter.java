/*
 * Wraps a zpBluetoothPrinter in a BitmapPrintJob so it can serve as a BasePrinter; the print task
 * and getPrinterInterface both work on that single printer object, and no info getter or setter is
 * offered.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import zpSDK.zpSDK.PrinterInterface;
import zpSDK.zpSDK.zpBluetoothPrinter;

public class ZpBluetoothPrinterAdapter extends BasePrinter {

    public PrintTask printTask;
    public zpBluetoothPrinter printer;

    /**
     * A null context is only logged and is never stored, so construction always goes on.
     */
    public ZpBluetoothPrinterAdapter(Context context){
        if(context == null)SdkLog.error(ZpBluetoothPrinterAdapter.class.getSimpleName(),"constructor","context is null!");
        initPrinter();
    }

    public final void initPrinter() {
        printer = new zpBluetoothPrinter(null);
        printTask = new BitmapPrintJob(printer);
    }

    public boolean openPrinter(String address){
        return printer.openPrinterSync(address);
    }

    /**
     * Clamps blackness to 1..5 before passing it on, so 7 becomes 5 and 0 becomes 1.
     */
    public void setBlackness(int blackness) {
        blackness = blackness > 5 ? 5 : blackness;
        blackness = blackness < 1 ? 1 : blackness;
        getPrinterInterface().settingblackness(blackness);
    }

    @Override
    public PrintTask createPrintTask() {
        return printTask;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    /**
     * Closes only when getPrinterState reports 3; any other state leaves the printer untouched.
     */
    public void close() {
        if(getPrinterState() == 3){
            printer.close();
        }
    }

    public int getPrinterState() {
        return printer.getPrintersState();
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

}
