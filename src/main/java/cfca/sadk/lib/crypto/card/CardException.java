package cfca.sadk.lib.crypto.card;

/** The checked failure type of the card layer. */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is the base of CardOperationException and CardParameterException, so catching it covers
     * both.
     */
    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardException(Throwable cause) {
        super(cause);
    }
}
