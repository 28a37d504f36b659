/*
 * Adds nothing of its own; every query behavior is inherited unchanged from PrinterQueryImpl.
 */
package com.melbebex.www.jcprintersdk;

public class B21InfoGetter extends PrinterQueryImpl {
}
