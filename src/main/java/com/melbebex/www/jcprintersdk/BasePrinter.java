/*
 * Abstract base for a printer: it holds the model number, and subclasses supply the print task,
 * the info getter and the info setter for that printer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Each create method is a factory, so the subclass decides which task and helper types pair with
 * its model.
 */
public abstract class BasePrinter {

    /**
     * 打印机型号
     */
    public int model;

    /**
     * 创建打印任务
     *
     * @return 打印任务
     */
    public abstract PrintTask createPrintTask();

    /**
     * 创建信息获取对象
     *
     * @return 信息获取对象
     */
    public abstract PrinterInfoGetter createInfoGetter();

    /**
     * 创建信息设置对象
     *
     * @return 信息设置对象
     */
    public abstract PrinterInfoSetter createInfoSetter();

    /**
     * 获取打印机的型号
     *
     * @return 打印机型号参数
     */
    public int getModel() {
        return model;
    }
}
