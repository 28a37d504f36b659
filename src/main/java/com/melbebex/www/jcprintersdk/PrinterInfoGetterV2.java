package com.melbebex.www.jcprintersdk;

/**
 * Info getter of printer type 1025: the queries of PrinterQueryImpl.
 */
public class PrinterInfoGetterV2 extends PrinterQueryImpl {
}
