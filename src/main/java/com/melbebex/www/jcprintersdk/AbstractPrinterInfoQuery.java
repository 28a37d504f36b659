package com.melbebex.www.jcprintersdk;

/**
 * Info getter of printer types 256 to 258, whose queries PrinterInfoQuery refines for types 260 and 262.
 */
public class AbstractPrinterInfoQuery extends PrinterInfoGetterImpl {
}
