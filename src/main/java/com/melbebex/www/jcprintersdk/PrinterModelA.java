/*
 * Adds nothing to DefaultPrinterSetter; every behaviour is inherited.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterModelA extends DefaultPrinterSetter {
}
