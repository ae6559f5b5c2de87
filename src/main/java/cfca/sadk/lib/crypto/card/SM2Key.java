package cfca.sadk.lib.crypto.card;

/** An SM2 key that supplies the Z value of its public point (default user id). */
public interface SM2Key {

    /**
     * Z is hashed ahead of the data by DigestInfoHelper.hashSM3Digest.
     */
    byte[] getDefaultZ();
}
