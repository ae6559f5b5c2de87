package cfca.sadk.system;

import java.io.IOException;

import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;

/** Converts SM2/ECDSA signature values between raw 64-byte r||s and DER SEQUENCE{r,s}. */
public final class SM2OutputFormat {

    private SM2OutputFormat() {
    }

    /** DER or already raw in, raw 64-byte r||s out. */
    public static byte[] sm2FormatSigned64Bytes(byte[] signature) throws IOException {
        // Anything that is neither DER nor exactly 64 bytes is rejected with
        // IllegalArgumentException.
        return new ASN1SM2Signature(signature).getRSRaw64Bytes();
    }

    /** DER or raw 64-byte r||s in, DER out. */
    public static byte[] sm2FormatSignedBytes(byte[] signature) throws IOException {
        // A raw input is re-encoded as DER, and a DER input is re-encoded as DER.
        return new ASN1SM2Signature(signature).getEncoded();
    }
}
