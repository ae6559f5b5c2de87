package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

/** The named EC curves the library generates ECDSA keys on. */
public final class ECCSuportedCurves {

    private ECCSuportedCurves() {
    }

    public static boolean isSupportedCurve(String curveName) {
        // This is an exact, case-sensitive match; null and any other spelling return false.
        return "prime256v1".equals(curveName);
    }
}
