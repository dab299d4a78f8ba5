package com.melbebex.www.jcprintersdk;

/**
 * Info getter of ModelAdapterB (printer type 2816). Despite its name it is no print task: it
 * answers as DefaultPrinterInfoGetter does.
 */
 public class EmptyPrintTask extends DefaultPrinterInfoGetter {

}
