package com.melbebex.www.jcprintersdk;

/**
 * Info getter of ModelAdapterA (printer type 4096). It answers as DefaultPrinterInfoGetter does,
 * like the getter of the 4096-family fallback driver (VersionedPrinter).
 */
public class InfoGetterA extends DefaultPrinterInfoGetter {
}
