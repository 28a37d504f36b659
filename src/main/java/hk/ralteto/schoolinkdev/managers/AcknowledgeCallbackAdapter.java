package hk.ralteto.schoolinkdev.managers;

/**
 * The emergency acknowledge reply handler: a 200 reply gives data (or null when success is false),
 * any other status gives onError("FailResponseForRequest"), which the caller retries.
 */
public class AcknowledgeCallbackAdapter extends AcknowledgeResponseHandler {

    /**
     * Adds no behaviour of its own; every reply is handled by AcknowledgeResponseHandler.
     */
    public AcknowledgeCallbackAdapter(AppManager.GetJsonCallback callback) {
        super(callback);
    }
}
