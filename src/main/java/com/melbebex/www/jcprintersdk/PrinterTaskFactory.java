/*
 * Picks the print task, info getter and info setter for the model number given at construction.
 * The print task is always a shared singleton, while each call to the getter or setter factory
 * builds a new object.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/***
 *
 * {@link PrintTask} 工厂类
 *
 */
public class PrinterTaskFactory extends AbstractPrinter {

    public PrinterTaskFactory(int model) {
        this.model = model;
    }

    @Override
    public PrintTask createPrintTask() {
        // 1 gives Wide384, 2 and above give LegacyPrintTask2, and 0 or a negative value falls through to
        // Wide384B.
        int model = this.model;
        if (model == 1) {
            return Wide384PrintTask.getInstance();
        }
        if (model >= 2) {
            return LegacyPrintTask2.getInstance();
        }
        return Wide384PrintTaskB.getInstance();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new ProtocolV4InfoQuery();
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        // The setter gets the same model value that selects the print task above.
        return new ModelInfoSetter(this.model);
    }
}
