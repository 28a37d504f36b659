package com.melbebex.www.jcprintersdk;

/**
 * Info setter of printer type 2560: the label-family setter commands of PrinterInfoSetterImpl2.
 */
public class GeneralPrinterInfoSetter extends PrinterInfoSetterImpl2 {
}
