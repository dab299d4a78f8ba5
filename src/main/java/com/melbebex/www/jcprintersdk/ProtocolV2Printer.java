/*
 * Ties a model to the shared BarcodePrintTask and to one V2InfoGetter and one V2InfoSetter. The
 * getter and setter are created on first request and then reused from fields. applyConfig pushes
 * one ConfigBean to all three through the same factory methods, so it creates the getter and
 * setter if they do not exist yet.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ProtocolV2Printer extends BasePrinter {

    public V2InfoSetter infoSetter;
    public V2InfoGetter infoGetter;

    public ProtocolV2Printer(int model) {
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        return BarcodePrintTask.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        if (infoGetter == null) {
            infoGetter = new V2InfoGetter();
        }
        return infoGetter;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        if (infoSetter == null) {
            infoSetter = new V2InfoSetter();
        }
        return infoSetter;
    }

    public void applyConfig(ConfigBean config) {
        // The cast holds while createPrintTask returns BarcodePrintTask. A subclass returning
        // another type would fail here with ClassCastException.
        BarcodePrintTask barcodePrintTask = (BarcodePrintTask) createPrintTask();
        barcodePrintTask.applyConfig(config);
        V2InfoGetter infoGetter = (V2InfoGetter) createInfoGetter();
        infoGetter.applyConfig(config);
        V2InfoSetter infoSetter = (V2InfoSetter) createInfoSetter();
        infoSetter.applyConfig(config);
    }
}
