package com.melbebex.www.jcprintersdk.bean;

/**
 * The printer log that PrinterInfoGetter.getPrinterLog returns. The tree reads no field of it.
 */
public class LogBean {
}
