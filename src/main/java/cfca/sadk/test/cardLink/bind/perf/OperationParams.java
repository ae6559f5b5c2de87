package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.test.TestExt;

/**
 * The arguments of the load-test programs, in the order of the cardLink.perf programs:
 * {@code <numThread> <seconds> <dataLength> <1|2|4|8> <deviceName>} (operation bits 1 sign,
 * 2 encrypt, 4 decrypt, 8 verify; device JCARD_LIB with config/card-cfca.ini, JNISOFT_LIB or
 * JSOFT_LIB), the payload and the opened session. Under BindFrame the environment gives the run
 * time (bind.time, when no seconds argument is given), the process index (bind.proc) and the core
 * (bind.core).
 */
final class OperationParams {

    final int numThread;
    final long seconds;
    final int dataLength;
    final int operations;
    final String deviceName;
    final boolean testSign;
    final boolean testEncrypt;
    final boolean testDecrypt;
    final boolean testVerify;
    final byte[] data;
    final int process;
    final int binding;
    final Session session;

    OperationParams(String[] args) throws Exception {
        TestExt.err("[1. Sign 2. Encrypt 4. Decrypt  8. Verify]"
                + "Commands: <numThread> <seconds> <dataLength> <1|2|4|8> <JCARD_LIB|JNISOFT_LIB|JSOFT_LIB>");
        // Missing arguments fall back to 64 threads, 1024 bytes, all four operations (15) and
        // JCARD_LIB.
        numThread = args.length > 0 ? Integer.parseInt(args[0]) : 64;
        dataLength = args.length > 2 ? Integer.parseInt(args[2]) : 1024;
        operations = args.length > 3 ? Integer.parseInt(args[3]) : 15;
        deviceName = args.length > 4 ? args[4] : "JCARD_LIB";
        // A seconds argument overrides bind.time, which in turn defaults to 30.
        seconds = args.length > 1 ? Integer.parseInt(args[1]) : environment("bind.time", 30);
        process = environment("bind.proc", 0);
        binding = environment("bind.core", 0);
        // Each bit enables one operation: 5 runs sign and decrypt, 15 runs all four.
        testSign = (1 & operations) == 1;
        testEncrypt = (2 & operations) == 2;
        testDecrypt = (4 & operations) == 4;
        testVerify = (8 & operations) == 8;
        data = new byte[dataLength];
        for (int i = 0; i < data.length; i++) {
            // The payload bytes cycle through 0..255, so every run signs the same data.
            data[i] = (byte) i;
        }
        // Only the card device gets the ini file; the software devices initialise with null.
        JCrypto.getInstance().initialize(deviceName, "JCARD_LIB".equals(deviceName) ? "config/card-cfca.ini" : null);
        session = JCrypto.getInstance().openSession(deviceName);
    }

    private static int environment(String name, int defaultValue) {
        String value = System.getenv(name);
        // Surrounding spaces are trimmed; a non-numeric value throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
