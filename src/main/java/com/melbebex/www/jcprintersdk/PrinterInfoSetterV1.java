package com.melbebex.www.jcprintersdk;

/**
 * Info setter of printer types 768 and 769: the setter commands of PrinterInfoSetterImpl.
 */
public class PrinterInfoSetterV1 extends PrinterInfoSetterImpl {
}
