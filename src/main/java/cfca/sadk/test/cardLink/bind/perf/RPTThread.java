/*
 * Worker threads add their completed operations to records and their errors to failure. This
 * thread wakes once a second and drains records into its own running total. It then prints the
 * rate for the last interval and for the whole run. The process index comes from the bind.proc
 * environment variable, so reports from several processes can be told apart.
 */
package cfca.sadk.test.cardLink.bind.perf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import cfca.sadk.test.TestExt;

/**
 * The reporter of the bind.perf programs: every second it prints on stderr the interval and
 * overall rates as "@Agerage: proc=<index>,tps-avg=<n>@<ms>,tps-all=<n>@<ms>,Failure=<n>", the
 * line BindFrame sums across its processes.
 */
final class RPTThread extends Thread {

    /** Operations since the last report. */
    final AtomicLong records = new AtomicLong();
    /** Operations in all. */
    final AtomicLong allNumb = new AtomicLong();
    /**
     * Read only for the report; the count is never reset, so each line shows the total failures so
     * far.
     */
    final AtomicInteger failure = new AtomicInteger();

    private final int numThread;
    private final String[] args;
    private final long seconds;
    private final int dataLength;
    private final int operations;
    private final int process;

    RPTThread(int numThread, String[] args, long seconds, int dataLength, int operations) {
        this.numThread = numThread;
        this.args = args;
        this.seconds = seconds;
        this.dataLength = dataLength;
        this.operations = operations;
        // A missing bind.proc gives index 0; a value that is not a number makes Integer.parseInt
        // throw from the constructor.
        String proc = System.getenv("bind.proc");
        this.process = proc == null ? 0 : Integer.parseInt(proc.trim());
    }

    @Override
    public void run() {
        TestExt.err(String.format("commands=%s, numThread=%d, seconds=%d, dataLength=%d, operations=%d",
                Arrays.asList(args), numThread, seconds, dataLength, operations));
        long start = System.currentTimeMillis();
        long last = start;
        long all = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            // getAndSet reads and clears in one atomic step, so operations added by workers
            // between the read and the reset are not lost.
            long interval = records.getAndSet(0);
            all += interval;
            // The floor of 1 ms keeps the rate divisions below from dividing by zero.
            long intervalTime = Math.max(1, now - last);
            long allTime = Math.max(1, now - start);
            last = now;
            TestExt.err(String.format("@Agerage: proc=%d,tps-avg=%d@%d,tps-all=%d@%d,Failure=%d", process,
                    1000 * interval / intervalTime, intervalTime, 1000 * all / allTime, allTime, failure.get()));
        }
    }
}
