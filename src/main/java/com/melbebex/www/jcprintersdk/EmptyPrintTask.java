package com.melbebex.www.jcprintersdk;

/**
 * 打印机打印任务工作者类
 */
 public class EmptyPrintTask extends DefaultPrinterInfoGetter {

}
