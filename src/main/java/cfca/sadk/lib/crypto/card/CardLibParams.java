package cfca.sadk.lib.crypto.card;

/**
 * The parameters of CardLib: the card ini path (null for the default lookup) and the init
 * parameters of the SM2 and RSA cards (null for those of the ini).
 */
public class CardLibParams {

    private final String cardIniPath;
    private final Object sm2CardInitParams;
    private final Object rsaCardInitParams;

    /**
     * Only the ini path is set, and both init parameters are null. A null path selects the default
     * lookup of CardConf.
     */
    public CardLibParams(String cardIniPath) {
        this(cardIniPath, null, null);
    }

    /**
     * The init parameters are kept as given and untyped. They reach the back ends'
     * initLib(Object).
     */
    public CardLibParams(String cardIniPath, Object sm2CardInitParams, Object rsaCardInitParams) {
        this.cardIniPath = cardIniPath;
        this.sm2CardInitParams = sm2CardInitParams;
        this.rsaCardInitParams = rsaCardInitParams;
    }

    public String getCardIniPath() {
        return cardIniPath;
    }

    public Object getSm2CardInitParams() {
        return sm2CardInitParams;
    }

    public Object getRsaCardInitParams() {
        return rsaCardInitParams;
    }
}
