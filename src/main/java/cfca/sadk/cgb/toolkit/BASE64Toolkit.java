package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.Base64;

/**
 * This class is a BASE64 Toolkit.
 */
public final class BASE64Toolkit {
    /**
     * BASE64Toolkit() can't be invoked.
     *
     */
    private BASE64Toolkit() {

    }
    /**
     * This method is used to encode the data.
     *
     * @param data byte[]
     * @return String
     * @throws PKIException PKIException
     */
    public static String encode(byte[] data) throws PKIException {
        // Null is rejected with an unchecked exception rather than PKIException.
        if (data == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }
        // The encoded bytes are turned into a String with the platform default charset.
        return new String(Base64.encode(data));
    }

    /**
     * This method is used to decode the base64Text.
     *
     * @param base64Text String
     * @return byte[]
     * @throws PKIException PKIException
     */

    public static byte[] decode(String base64Text) throws PKIException {
        // Null is rejected with an unchecked exception rather than PKIException.
        if (base64Text == null) {
            throw new IllegalArgumentException("null not allowed for base64Text");
        }
        return Base64.decode(base64Text);
    }

}
