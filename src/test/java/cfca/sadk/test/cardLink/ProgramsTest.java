/*
 * Runs every load-test program as a separate JUnit case. programs() lists each display name with
 * its full command line, run starts that command in a child JVM and waits for it, and lastNumber
 * pulls counts out of the mixed output. The checks depend on the program family, since bind,
 * CPUCore and the other perf programs print different summary lines. Only the BindFrame case gets
 * a fresh working directory holding a commands file.
 */
package cfca.sadk.test.cardLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each load-test program started as its user starts it, in a child JVM from the repository root
 * (its workers are endless daemons), with small arguments that enable all its steps: it must end
 * by itself, count operations and report no failure. One more case runs BindFrame on a short
 * commands file.
 */
@RunWith(Parameterized.class)
public class ProgramsTest {

    /**
     * Package prefixes; each command is a class name followed by space-separated arguments.
     */
    private static final String BIND = "cfca.sadk.test.cardLink.bind.perf.";
    private static final String PERF = "cfca.sadk.test.cardLink.perf.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> programs() {
        List<Object[]> programs = new ArrayList<Object[]>();
        for (String name : new String[] {"TestCardDESede", "TestCardJNISM2NoneInit", "TestCardJNISM2NoneInitExt",
                "TestCardJNISM2WithInit", "TestCardJNISM2WithInitExt", "TestCardRSAP1Detach", "TestCardRSAP7Attach",
                "TestCardRSAP7Detach", "TestCardSHA256", "TestCardSM2P1Detach", "TestCardSM2P1External",
                "TestCardSM2P7Attach", "TestCardSM2P7Detach", "TestCardSM3", "TestCardSM4", "TestFastBase64",
                "TestFastRandom"}) {
            // Every bind program in this list gets identical arguments.
            programs.add(new Object[] {name, BIND + name + " 2 1 64 15 JCARD_LIB"});
        }
        // Only the ECC program takes JNISOFT_LIB as its last argument instead of JCARD_LIB.
        programs.add(new Object[] {"TestCardECCP1Detach", BIND + "TestCardECCP1Detach 2 1 64 15 JNISOFT_LIB"});
        for (String name : new String[] {"SM2PerfTestCard1", "SM2PerfTestCard2", "SM2PerfTestCardP1",
                "SM2PerfTestCardP7Attach", "SM2PerfTestCardP7AttachExternal", "SM2PerfTestCardP7AttachRandom",
                "SM2PerfTestCardP7Detach"}) {
            // Perf programs take five numbers and no library word.
            programs.add(new Object[] {name, PERF + name + " 2 1 64 31 4000"});
        }
        // one step alone checks what the workers were handed at the start
        programs.add(new Object[] {"SM2PerfTestCard1 verify", PERF + "SM2PerfTestCard1 2 1 64 8 4000"});
        // Same program as listed above, differing only in its fourth argument, 4 instead of 31;
        // the label names its decrypt step.
        programs.add(new Object[] {"SM2PerfTestCardP7AttachRandom decrypt", PERF + "SM2PerfTestCardP7AttachRandom 2 1 64 4 4000"});
        for (String name : new String[] {"CPUCoreSM2PerfTestCardP7Attach", "CPUCoreSM2PerfTestCardP7AttachExternal"}) {
            programs.add(new Object[] {name, PERF + name + " 2 3000 64 15"}); // these sleep "seconds" in milliseconds
        }
        // BindFrame takes labelled words instead of numbers.
        programs.add(new Object[] {"BindFrame", BIND + "BindFrame seconds10 binds1"});
        return programs;
    }

    /**
     * name only labels the case and picks which checks apply; command is what actually runs.
     */
    private final String name;
    private final String command;

    public ProgramsTest(String name, String command) {
        this.name = name;
        this.command = command;
    }

    /** Runs the command in a child JVM in the directory; its stdout and stderr together. */
    static String run(String command, File directory) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so every program and
        // its libraries resolve as they do here.
        List<String> line = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        // Splitting on single spaces means no argument may contain a space.
        line.addAll(Arrays.asList(command.split(" ")));
        // Output goes to a temporary file rather than a pipe, so a child that prints a lot never
        // blocks on a full pipe while the test waits.
        File output = File.createTempFile("program", ".out");
        Process process = new ProcessBuilder(line).directory(directory).redirectErrorStream(true)
                .redirectOutput(output).start();
        // waitFor with a timeout returns false if the child is still running after two minutes.
        assertTrue(command + " did not end by itself", process.waitFor(120, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(output.toPath()));
        output.delete();
        // The output text is the failure message, so a failing case shows what the program
        // printed.
        assertEquals(text, 0, process.exitValue());
        // Any printed Exception fails the case, even when the exit code is 0.
        assertFalse(text, text.contains("Exception"));
        return text;
    }

    /**
     * Returns group 1 of the last match, or -1 when nothing matches; for example, Failure=3
     * followed by Failure=0 gives 0. Since -1 is neither above 0 nor equal to 0, a missing summary
     * line fails every check below.
     */
    private static long lastNumber(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        long value = -1;
        while (matcher.find()) {
            value = Long.parseLong(matcher.group(1));
        }
        return value;
    }

    @Test
    public void runsCountsAndReportsNoFailure() throws Exception {
        if (name.equals("BindFrame")) {
            File directory = Files.createTempDirectory("bindframe").toFile();
            new File(directory, "TestData").mkdir();
            // The file holds one entry: key command1, then 2, a colon and a full bind-program
            // command using JSOFT_LIB.
            Files.write(new File(directory, "TestData/commands.txt").toPath(), ("command1=2:" + BIND
                    + "TestCardSM4 2 1 64 15 JSOFT_LIB\n").getBytes());
            String text = run(command, directory);
            // the summed rates of the two children
            assertTrue(text, lastNumber(text, "##<<<<<<avg=\\s*\\d+\\s*,all=\\s*(\\d+)") > 0);
            return;
        }
        String text = run(command, new File("."));
        if (command.startsWith(BIND)) {
            // The Finished line must show proc and bind both 0 with a positive all count. The
            // average line is matched as spelled, Agerage.
            assertTrue(text, lastNumber(text, "@Finished: proc=0\\s*,bind=0\\s*,all=(\\d+)") > 0);
            assertTrue(text, lastNumber(text, "@Agerage: proc=0,tps-avg=\\d+@\\d+,tps-all=(\\d+)@") > 0);
            assertEquals(text, 0, lastNumber(text, "@Agerage: [^\\n]*Failure=(\\d+)"));
        } else if (name.startsWith("CPUCore")) {
            // (?m) lets ^ and $ match at every line, so this takes the last line made only of
            // digits.
            assertTrue(text, lastNumber(text, "(?m)^(\\d+)$") > 0);
            assertEquals(text, 0, lastNumber(text, "Failure=(\\d+)"));
        } else {
            assertTrue(text, text.contains("Finished"));
            // Takes the number in parentheses after ALL-TPS=; for example, ALL-TPS=500(1200, gives
            // 1200.
            assertTrue(text, lastNumber(text, "ALL-TPS=\\d+\\((\\d+),") > 0);
            assertEquals(text, 0, lastNumber(text, "Failure=(\\d+)"));
        }
    }
}
