package co.almenia.mar.network;

/**
 * Failure handed to NetworkRequest.OnNetworkRequestListener.onNetworkRequestFailed. Callers import
 * it by name, so in their files it hides java.lang.Error.
 */
public class Error {

    private final String message;

    public Error(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
