package cfca.sadk.test.cardLink.perf;

/** The CPU sampler of the perf reporter (see the bind.perf one). */
final class CPUThread extends cfca.sadk.test.cardLink.bind.perf.CPUThread {
}
