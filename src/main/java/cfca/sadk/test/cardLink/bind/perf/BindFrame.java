/*
 * Runs performance commands read from a file, launching each one as several child JVMs that are
 * optionally pinned to CPU cores with taskset, and combines the throughput figures the children
 * print. run parses the seconds and binds arguments, starts a daemon CPUThread, and passes each
 * command line to exec. exec builds the java command, calls monitor once per child, then waits on
 * the check queue before destroying the children. monitor launches each child on a daemon thread
 * that scans its output streams. '@Agerage' lines become MyRunnable tasks that update the shared
 * avgs and alls arrays and print totals, while '@F' lines raise the shared finished counter until
 * the last child signals the queue.
 */
package cfca.sadk.test.cardLink.bind.perf;

import cfca.sadk.test.TestExt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class BindFrame {

	public static void main(String[] args) throws Exception {
		BindFrame main = new BindFrame();
		main.run(args);
	}

	public void run(String[] args) throws Exception {
		CPUThread cpuThread = new CPUThread();
		cpuThread.setDaemon(true);
		cpuThread.start();

		long seconds = 30;// 秒
		long binds = Runtime.getRuntime().availableProcessors();// 绑定的CPU个数
		// Arguments carry their value right after the keyword with no separator: "seconds60" gives
		// 60, and "binds16" on an 8-core machine is capped to 8. A non-numeric suffix makes
		// parseInt throw.
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("seconds")) {
				seconds = Integer.parseInt(args[i].substring("seconds".length(), args[i].length()));
			}
			if (args[i].startsWith("binds")) {
				int num = Integer.parseInt(args[i].substring("binds".length(), args[i].length()));
				binds = num > binds ? binds : num;
			}
		}
		TestExt.err(String.format(">>>>>>seconds: %d,binds: %d", seconds, binds));

		// The path is relative to the working directory. Only lines starting with "command" are
		// run, using the text after the first '=', so "command1=4:pkg.Main a" runs "4:pkg.Main a".
		BufferedReader commandsReader = new BufferedReader(new FileReader("TestData/commands.txt"));
		String commandLine = null;

		while ((commandLine = commandsReader.readLine()) != null) {
			if (commandLine.startsWith("command")) {
				commandLine = commandLine.substring(1 + commandLine.indexOf('='));
				TestExt.err();
				TestExt.err();
				TestExt.err();
				TestExt.err(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				TestExt.err(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				TestExt.err("commandLine: " + commandLine);
				TestExt.err(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				TestExt.err(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				exec(commandLine, seconds, binds);
			}
		}
		if (commandsReader != null) {
			commandsReader.close();
		}
	}

	/**
	 * Shared by every monitor thread of the current command; exec resets finished before launching
	 * the children.
	 */
	final AtomicLong finished = new AtomicLong(0);
	final LinkedBlockingQueue<String> check = new LinkedBlockingQueue<String>();

	final void exec(String commandName, long seconds, long binds) throws Exception {
		// The expected form is "count:arguments". For example, "4:pkg.Main a b" starts 4 children,
		// each running java -classpath <cp> pkg.Main a b, and any text after a second colon is
		// dropped.
		String[] commands = commandName.split(":");
		int numProcess = Integer.parseInt(commands[0]);// 需要运行的进程个数

		String[] args = commands[1].split(" ");// 传递参数

		// Children run on the same JVM installation and classpath as this process.
		String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classpath = System.getProperty("java.class.path");

		String[] command = new String[3 + args.length];
		command[0] = javaPath;
		command[1] = "-classpath";
		command[2] = classpath;
		System.arraycopy(args, 0, command, 3, args.length);

		// One slot per child, indexed by launch order, filled in by MyRunnable.
		long[] avgs = new long[numProcess];
		long[] alls = new long[numProcess];

		// Pinning happens only on Linux and only when binds is positive.
		boolean binding = binds > 0 && System.getProperty("os.name").toLowerCase().indexOf("linux") != -1;
		int processors = Runtime.getRuntime().availableProcessors();
		finished.set(0);
		Process[] procs = new Process[numProcess];
		for (int i = 0; i < numProcess; ++i) {
			if (binding) {
				// Cores cycle starting at 1. With binds=4 and 8 processors, children 0 to 5 go to
				// cores 1, 2, 3, 4, 1, 2; with binds=8, child 7 wraps to core 0.
				long core = (1 + i % binds) % processors;
				// Because an environment array is passed, each child gets only these three
				// variables rather than inheriting this process's environment.
				String[] env = { "bind.time=" + seconds, "bind.proc=" + i, "bind.core=" + core };

				String[] cmd = new String[3 + command.length];
				System.arraycopy(command, 0, cmd, 3, command.length);
				cmd[0] = "taskset";
				cmd[1] = "-c";
				cmd[2] = "" + core;// 绑定的CPU
				TestExt.err(Arrays.asList(cmd));
				// monitor returns at once; the child is started on its own thread.
				monitor(procs, i, seconds, avgs, alls, cmd, env);
			} else {
				TestExt.err(Arrays.asList(command));
				String[] env = { "bind.time=" + seconds, "bind.proc=" + i, "bind.core=" + 0 };
				monitor(procs, i, seconds, avgs, alls, command, env);
			}
		}
		// Blocks until the last child reports "@F", or for seconds+10 seconds at most; on timeout
		// the children are killed anyway.
		check.poll(10 + seconds, TimeUnit.SECONDS);
		for (int i = 0; i < procs.length; ++i) {
			// A slot can still be null if its launch thread hasn't run yet or exec failed.
			if (procs[i] != null) {
				try {
					procs[i].destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	final void monitor(final Process[] procs, final int index, final long runtime, final long[] avgs,
			final long[] alls, final String[] cmd, final String[] env) throws IOException {
		// For example, 30 seconds becomes 30,000,000,000 ns, compared against System.nanoTime
		// differences.
		final long testTime = runtime * 1000000000L;
		Thread eThread = new Thread(new Runnable() {
			public void run() {
				// Two workers shared by both stream readers of this child, shut down in the
				// finally block once stderr reading ends.
				final ExecutorService cachedThreadPool = Executors.newFixedThreadPool(2);
				try {
					final Process process = Runtime.getRuntime().exec(cmd, env);
					// Published so exec can destroy the child after its wait.
					procs[index] = process;
					try {
						// Stdout is read on a separate daemon thread so both pipes drain at the
						// same time, which keeps the child from stalling on a full pipe.
						Thread iThread = new Thread(new Runnable() {
							public void run() {
								try {
									BufferedReader br = new BufferedReader(
											new InputStreamReader(process.getInputStream()));
									String readLine = null;
									long startTime = System.nanoTime();
									// The time limit is checked only between lines; a readLine
									// that is blocked waiting is not cut short.
									while ((System.nanoTime() - startTime < testTime) && (readLine = br.readLine()) != null) {
										if (readLine.startsWith("@Agerage")) {
											cachedThreadPool.execute(new MyRunnable(readLine, avgs, alls, cmd));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						iThread.setDaemon(true);
						iThread.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					String readline = null;
					long startTime = System.nanoTime();
					while ((System.nanoTime() - startTime < testTime) && (readline = br.readLine()) != null) {
						if (readline.startsWith("@Agerage")) {
							cachedThreadPool.execute(new MyRunnable(readline, avgs, alls, cmd));
						} else if (readline.startsWith("@F")) {
							long finish = finished.incrementAndGet();
							if (finish == avgs.length) {
								check.offer("@Finished");
							}
							break;
						} else {
							TestExt.err(readline);
						}
					}
					process.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cachedThreadPool.shutdown();
				}
			}
		});
		eThread.setDaemon(true);
		eThread.start();
	}

	/**
	 * Parses one throughput report line, records it in the child's slot, and prints the running
	 * totals across all children.
	 */
	static final class MyRunnable implements Runnable {
		final String readLine;
		final long[] avgs;
		final long[] alls;
		final String[] commands;

		MyRunnable(String readLine, long[] avgs, long[] alls, String[] commands) {
			// Drops the first 10 characters of the line before it is tokenized.
			this.readLine = readLine.substring(10);// 跳过前缀
			this.avgs = avgs;
			this.alls = alls;
			this.commands = commands;
		}

		public void run() {
			// Tokens are split on commas. For example, "proc=3" gives 3 via substring(5), and
			// "tps-avg=1200@x" gives 1200 by taking the text from index 8 up to '@'.
			StringTokenizer tokens = new StringTokenizer(readLine, ",");
			int proc = 0, avgx = 0, allx = 0;
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if (token.startsWith("proc")) {
					proc = Integer.parseInt(token.substring(5, token.length()).trim());
				}
				if (token.startsWith("tps-avg")) {
					avgx = Integer.parseInt(token.substring(8, token.indexOf('@')).trim());
				}
				if (token.startsWith("tps-all")) {
					allx = Integer.parseInt(token.substring(8, token.indexOf('@')).trim());
				}
			}
			// Only the latest report of each child is kept, so the sums cover one value per child,
			// and children that haven't reported yet add 0.
			avgs[proc] = avgx;
			alls[proc] = allx;
			long avg = 0;
			for (int i = 0; i < avgs.length; ++i) {
				avg += avgs[i];
			}
			long all = 0;
			for (int i = 0; i < alls.length; ++i) {
				all += alls[i];
			}
			StringBuffer strBuffer = new StringBuffer();
			int commandsLen = commands.length;
			// Command elements 9 to 14, as many as exist, form a label. With the taskset prefix
			// these are the fourth to ninth program arguments; without it they start at the
			// seventh.
			if (commandsLen > 9) {
				strBuffer.append(commands[9] + " ");
			}
			if (commandsLen > 10) {
				strBuffer.append(commands[10] + " ");
			}
			if (commandsLen > 11) {
				strBuffer.append(commands[11] + " ");
			}
			if (commandsLen > 12) {
				strBuffer.append(commands[12] + " ");
			}
			if (commandsLen > 13) {
				strBuffer.append(commands[13] + " ");
			}
			if (commandsLen > 14) {
				strBuffer.append(commands[14] + " ");
			}
			TestExt.err(strBuffer.toString() + "##"
					+ String.format("<<<<<<avg=%-7d,all=%-7d [%s]", avg, all, readLine));
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		TestExt.err("finalize");
	}
}
