/*
 * Collects throughput numbers from worker threads and, when run, reports them every five seconds.
 * Workers add to the atomic counters. Each pass of the run loop drains num into an interval count
 * and derives the interval and cumulative operations per second. It then writes one line with the
 * arguments, maxTime, failures and the CPU thread's info to stderr and to the logger. The loop
 * returns once elapsed time passes seconds times 1000 milliseconds.
 */
package cfca.sadk.test.cardLink.perf;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.test.TestExt;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RPTThread extends Thread {

    /** The longest loop, the loops since the last report and the failures, updated by workers. */
    final AtomicLong maxTime = new AtomicLong();
    final AtomicLong num = new AtomicLong();
    final AtomicInteger failure = new AtomicInteger();

    /**
     * These values are kept only so they can be echoed in every report line.
     */
    final int numThread;
    final String[] args;
    final long seconds;
    final int dataLength;
    final int operations;
    final CPUThread CPUThread;

    public RPTThread(int numThread, String[] args, long seconds, int dataLength, int operations) {
        super();
        this.numThread = numThread;
        this.args = args;
        this.seconds = seconds;
        this.dataLength = dataLength;
        this.operations = operations;
        // The CPU thread is started here, not in run, so it runs even when a caller only uses the
        // counters.
        this.CPUThread = new CPUThread();
        this.CPUThread.setDaemon(true);
        this.CPUThread.start();
    }

    public void run() {

        long sTime = System.currentTimeMillis();
        long xTime = System.currentTimeMillis();
        long yTime = System.currentTimeMillis();
        long allCounter = 0;
        long avgCounter = 0;
        long allTime;
        long avg;
        long all;
        long avgTime = 0;
        Logger logger = LoggerFactory.getLogger(RPTThread.class);

        TestExt.err("env>>>>>>" + System.getenv());

        while (true) {
            try {
                Thread.sleep(5000);
                // getAndSet drains the count atomically, so loops finished after the read go into
                // the next interval.
                avgCounter = num.getAndSet(0);
                yTime = System.currentTimeMillis();
                avgTime = yTime - xTime;
                xTime = System.currentTimeMillis();
                allCounter += avgCounter;
                allTime = System.currentTimeMillis() - sTime;
                // Integer division truncates: 2500 loops in 5000 ms give 1000*2500/5000 = 500 per
                // second.
                avg = 1000 * avgCounter / avgTime;
                all = 1000 * allCounter / allTime;

                StringBuffer text = new StringBuffer();
                text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                text.append(" commands=").append(Arrays.asList(args));
                text.append(", numThread=").append(numThread);
                text.append(", seconds=").append(seconds);
                text.append(", dataLength=").append(dataLength);
                text.append(", operations=").append(operations);
                // maxTime is never reset, so it is the longest loop since the start, not just in
                // this interval.
                text.append(", maxTime=").append(maxTime);
                text.append(", AVG-TPS=").append(avg);
                text.append("(").append(avgCounter);
                text.append(",").append(avgTime);
                text.append(")");
                text.append(", ALL-TPS=").append(all);
                text.append("(").append(allCounter);
                text.append(",").append(allTime);
                text.append(")").append(" Failure=").append(failure);
                text.append(" ").append(this.CPUThread.cpuInfo);

                String message = text.toString();

                TestExt.err(message);
                logger.info(message);

                // Because seconds is a long, seconds * 1000 is computed in long arithmetic.
                if (allTime > seconds * 1000) {
                    TestExt.err("Finished");
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupted sleep only prints the trace; the loop carries on, and the next
                // pass covers the longer gap.
                e.printStackTrace();
            }
        }
    }

}
