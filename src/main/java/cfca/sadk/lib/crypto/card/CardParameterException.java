package cfca.sadk.lib.crypto.card;

/** An invalid argument, found before any card work. */
public class CardParameterException extends CardException {

    private static final long serialVersionUID = 1L;

    public CardParameterException(String message) {
        super(message);
    }

    /**
     * Keeps the failure of the conversion that rejected the argument.
     */
    public CardParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
