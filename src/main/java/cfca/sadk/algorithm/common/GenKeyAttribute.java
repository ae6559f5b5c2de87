package cfca.sadk.algorithm.common;

/**
 * Key generation attributes passed as a Mechanism parameter: whether the key pair is exportable
 * (generated in software), the device key index, and the key usage (1 encryption, 2 signature).
 */
public class GenKeyAttribute {

    /**
     * The fields are final and public, so the values cannot change after construction.
     */
    public final boolean isExport;
    public final int keyNum;
    public final int keyUsage;

    public GenKeyAttribute(boolean isExport, int keyNum) {
        // Without a usage the key is for signature (2).
        this(isExport, keyNum, 2);
    }

    public GenKeyAttribute(boolean isExport, int keyNum, int keyUsage) {
        this.isExport = isExport;
        this.keyNum = keyNum;
        this.keyUsage = keyUsage;
    }

    @Override
    public String toString() {
        return "GenKeyAttribute[isExport=" + isExport + ",keyNum=" + keyNum + ",keyUsage=" + keyUsage + "]";
    }
}
