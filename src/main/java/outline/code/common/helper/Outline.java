package outline.code.common.helper;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Moves a print job to a new state and gives the exception that reports the failure code.
 */
public class Outline {

    public static JCPrinter.PrinterException stateError(AtomicInteger jobState, int newState, int errorCode) {
        // The state changes even if the caller never throws the returned exception; typical use is
        // throw stateError(state, newState, code).
        jobState.set(newState);
        return new JCPrinter.PrinterException(errorCode);
    }
}
