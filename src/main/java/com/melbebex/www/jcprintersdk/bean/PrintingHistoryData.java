package com.melbebex.www.jcprintersdk.bean;

/**
 * One record of the printer's printing history, as DataCheck.printingHistoryData builds them. The
 * tree reads no field of it.
 */
public class PrintingHistoryData {
}
