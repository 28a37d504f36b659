// Replacement for dsbridge's CompletionHandler (library not served): answers one JavaScript call to a bridge method.
package wendu.dsbridge;

/**
 * Unlike dsbridge's interface, this one has no setProgressData.
 */
public interface CompletionHandler<T> {

    /**
     * Sends the result to the page's callback and ends the call.
     */
    void complete(T retValue);

    /**
     * Ends the call without a result.
     */
    void complete();
}
