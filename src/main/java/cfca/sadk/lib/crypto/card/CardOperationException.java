package cfca.sadk.lib.crypto.card;

/** The card or its native call failed. */
public class CardOperationException extends CardException {

    private static final long serialVersionUID = 1L;

    public CardOperationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying native or P11 failure as the cause.
     */
    public CardOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
