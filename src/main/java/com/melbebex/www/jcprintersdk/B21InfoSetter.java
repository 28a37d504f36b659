package com.melbebex.www.jcprintersdk;

/**
 * Info setter of the B21 printers (2816): the B21 setter commands of PrinterInfoSetterImpl.
 */
public class B21InfoSetter extends PrinterInfoSetterImpl {
}
