/*
 * Runs as a loop that refreshes a text summary of CPU load every second until the thread is
 * interrupted. It reports system and process load where the platform bean offers them, and the
 * system load average otherwise.
 */
package cfca.sadk.test.cardLink.bind.perf;

import java.lang.management.ManagementFactory;

/** Samples the CPU load of the machine and of this process every second into cpuInfo. */
public class CPUThread extends Thread {

    /**
     * The field is volatile, so other threads reading it see the latest sample without locking.
     */
    public volatile String cpuInfo = "cpu(-)";

    @Override
    public void run() {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        while (true) {
            if (bean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) bean;
                // The bean reports loads as fractions from 0 to 1, so a process load of 0.25
                // prints as "process=25%".
                cpuInfo = String.format("cpu(system=%.0f%%,process=%.0f%%)", 100 * os.getSystemCpuLoad(),
                        100 * os.getProcessCpuLoad());
            } else {
                cpuInfo = String.format("cpu(load=%.2f)", bean.getSystemLoadAverage());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread; this is the only way the loop
                // stops.
                return;
            }
        }
    }
}
