/*
 * Abstract type that adds nothing to LegacyPrinterProvider, so subclasses inherit its behaviour
 * unchanged.
 */
package com.melbebex.www.jcprintersdk;

public abstract class BasePrintCache extends LegacyPrinterProvider {
}
