// Stand-in for gatord, the daemon on a target that captures it for the program. Started by the script
// "gatord" beside it: "gatord [-p PORT] [--ssl]". It listens on the loopback PORT (8080 by default, 0 for any
// free port), then prints its first line "gatord listening on port N", and serves one capture at a time until it
// is killed; with --ssl it speaks TLS with a throwaway self-signed key for 127.0.0.1 and localhost that the JDK's
// keytool makes, and first prints on stderr "gatord key store FILE", a PKCS12 store (password "gatord") that the
// program can be given as its trust store.
//
// A capture: the program sends the line "CAPTURE KEY=COUNTER ...\n", one word per counter it wants, under the
// key it chose (keys 0 to 2 are the block counter frame's own, 3 is the perf attribute's); before it, it may send
// the line "COMMAND ARGUMENTS\n", a command that gatord runs with "sh -c" once it has scanned /proc (and kills at
// the end if it still runs), and the line "SAMPLE_RATE HIGH\n" for a tick of 10 ms instead of 100 ms; later the
// line "STOP\n", or it closes its side. gatord answers with v22 frames, each as a capture file holds it (a 4-byte
// little-endian length, then the frame: its packed-int token and its codec's body), and closes the connection
// after the last. It captures this machine, with no canned data:
// - a summary frame: CLOCK_REALTIME, CLOCK_BOOTTIME and CLOCK_MONOTONIC_RAW at the start, no attributes, and a
//   core name per CPU of /proc/cpuinfo;
// - a proc frame with the perf attribute of key 3 and its id: software cpu-clock with a period of one tick,
//   sample_type IP|TID|TIME|CPU|CALLCHAIN, sample_id_all, context_switch, clock CLOCK_MONOTONIC_RAW;
// - proc frames with the comm, image and maps of each process and thread of /proc, and of each new one later;
// - every tick, a perf data frame with, per CPU, Linux perf ABI records (little-endian):
//   PERF_RECORD_SWITCH_CPU_WIDE out and in where the thread that ran most on the CPU since the last tick is
//   another one (0 for none), then PERF_RECORD_SAMPLE for each thread that ran since the last tick (a new one
//   has) and whose pc
//   /proc/TID/syscall (or stat) shows, with the callchain PERF_CONTEXT_USER, pc;
// - every tick, a block counter frame: key 0 with the time since the start, then per CPU key 2 with the CPU and
//   each requested counter's key with the CPU's busy time in /proc/stat ticks since the last tick (this
//   machine's PMU is not read).
// Times are CLOCK_MONOTONIC_RAW nanoseconds, read through JNA. The frames are encoded for protocol 900.
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.protocol.gator.io.ByteArrayOutputStreamAPCByteWriter;
import com.belbelio.streamline.protocol.gator.messages.IMessage;
import com.belbelio.streamline.protocol.gator.messages.IMessageCodec;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame;
import com.belbelio.streamline.protocol.gator.v22.BlockCounterFrame.BlockCounterRecord;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.CommMessage;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.IProcFrameRecord;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.MapsMessage;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.PerfEventAttributeMessage;
import com.belbelio.streamline.protocol.gator.v22.ProcFrame.PerfKeysMessage;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame.CoreNameMessage;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame.ISummaryFrameRecord;
import com.belbelio.streamline.protocol.gator.v22.SummaryFrame.SummaryMessage;
import com.belbelio.streamline.protocol.gator.v22.perf.IMessageCodecContextPerfV22;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame;
import com.belbelio.streamline.protocol.gator.v22.perf.PerfDataFrame.PerfDataFrameRecord;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The gatord stand-in: see the comment at the top of this file. */
public class Gatord {
    private static final int PERF_KEY = 3;
    private static final long PERF_ID = 1;
    private static final long TICK_NS = 100_000_000L;
    private static final long HIGH_TICK_NS = 10_000_000L;
    private static final int CLOCK_REALTIME = 0;
    private static final int CLOCK_MONOTONIC_RAW = 4;
    private static final int CLOCK_BOOTTIME = 7;
    /** The idle task. */
    private static final Task IDLE = new Task(0, 0, 0, 0, 0);

    public interface LibC extends Library {
        int clock_gettime(int clock, long[] timespec);
    }

    private static final LibC LIBC = Native.load("c", LibC.class);

    /** A thread as its /proc/PID/task/TID/stat shows it: CPU time in ticks, last CPU, kstkeip. */
    private record Task(int pid, int tid, long time, int cpu, long eip) {
    }

    private final OutputStream out;
    private final long tickNs;
    private final EventAttribute attribute;
    private final IMessageCodecContextPerfV22 context = new IMessageCodecContextPerfV22() {
        @Override
        public int getProtocolVersionNo() {
            return 900;
        }

        @Override
        public EventAttribute getPerfEventAttributeByKey(int key) {
            return key == PERF_KEY ? attribute : null;
        }
    };
    private final long start = clock(CLOCK_MONOTONIC_RAW);
    private Map<Integer, Task> tasks = new HashMap<>();
    private Map<Integer, Task> running = new HashMap<>();
    private Map<Integer, Long> busy;
    private volatile boolean stop;

    private Gatord(OutputStream out, long tickNs) throws IOException {
        this.out = out;
        this.tickNs = tickNs;
        this.attribute = new EventAttribute(1, 0, tickNs, 0xa7, 0, EventAttribute.Flags.SAMPLE_ID_ALL.value
                | EventAttribute.Flags.CONTEXT_SWITCH.value | EventAttribute.Flags.USE_CLOCKID.value, 0, 0, 0, 0, 0, 0,
                0, CLOCK_MONOTONIC_RAW, 0, 0);
        this.busy = busy();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        boolean ssl = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--ssl")) {
                ssl = true;
            }
        }
        ServerSocket server = ssl ? sslContext().getServerSocketFactory().createServerSocket() : new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("gatord listening on port " + server.getLocalPort());
        System.out.flush();
        while (true) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String request;
                String command = null;
                long tick = TICK_NS;
                while ((request = line(in)) != null && !request.startsWith("CAPTURE")) {
                    if (request.startsWith("COMMAND ")) {
                        command = request.substring("COMMAND ".length());
                    } else if (request.equals("SAMPLE_RATE HIGH")) {
                        tick = HIGH_TICK_NS;
                    }
                }
                if (request == null) {
                    continue;
                }
                int[] keys = Arrays.stream(request.split(" ")).skip(1)
                        .mapToInt(w -> Integer.parseInt(w.substring(0, w.indexOf('=')))).toArray();
                new Gatord(new BufferedOutputStream(socket.getOutputStream()), tick).capture(in, keys, command);
            } catch (IOException e) {
                // the program went away: serve the next one
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        Path dir = Files.createTempDirectory("gatord");
        File store = dir.resolve("key.p12").toFile();
        char[] password = "gatord".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gatord",
                "-keyalg", "EC", "-dname", "CN=gatord", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype",
                "PKCS12", "-keystore", store.getPath(), "-storepass", "gatord")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                .waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, password);
        }
        dir.toFile().deleteOnExit();
        store.deleteOnExit();
        System.err.println("gatord key store " + store);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** @return the next line without its end, null at the end of the stream */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; line.write(b)) {
            if (b < 0) {
                return null;
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static long clock(int clock) {
        long[] timespec = new long[2];
        LIBC.clock_gettime(clock, timespec);
        return timespec[0] * 1_000_000_000L + timespec[1];
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
    }

    private void capture(InputStream in, int[] keys, String command) throws IOException, InterruptedException {
        Thread stopper = new Thread(() -> {
            try {
                line(in);
            } catch (IOException e) {
                // stops as well
            }
            stop = true;
        });
        stopper.setDaemon(true);
        stopper.start();
        send(new SummaryFrame(summary()));
        send(new ProcFrame(0, List.of(new PerfEventAttributeMessage(PERF_KEY, attribute),
                new PerfKeysMessage(new long[] { PERF_ID }, new int[] { PERF_KEY }))));
        tasks = scan();
        Process workload = command == null ? null : new ProcessBuilder("sh", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (long next = start + tickNs; !stop; next += tickNs) {
                long wait = next - clock(CLOCK_MONOTONIC_RAW);
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
                tick(keys);
            }
        } finally {
            if (workload != null) {
                workload.destroy();
            }
        }
    }

    private List<ISummaryFrameRecord<?>> summary() throws IOException {
        List<ISummaryFrameRecord<?>> records = new ArrayList<>();
        records.add(new SummaryMessage(clock(CLOCK_REALTIME), clock(CLOCK_BOOTTIME), start, Map.of()));
        for (String block : Files.readString(Path.of("/proc/cpuinfo")).split("\n\n")) {
            Map<String, String> fields = new HashMap<>();
            for (String line : block.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    fields.put(line.substring(0, colon).strip(), line.substring(colon + 1).strip());
                }
            }
            String part = fields.get("CPU part");
            if (fields.containsKey("processor")) {
                records.add(new CoreNameMessage(Integer.parseInt(fields.get("processor")),
                        part == null ? 0 : Integer.decode(fields.get("CPU implementer")) << 12 | Integer.decode(part),
                        fields.getOrDefault("model name", part == null ? "CPU" : "CPU part " + part)));
            }
        }
        return records;
    }

    /** @return each CPU's busy time in /proc/stat ticks */
    private static Map<Integer, Long> busy() throws IOException {
        Map<Integer, Long> busy = new TreeMap<>();
        for (String line : Files.readAllLines(Path.of("/proc/stat"))) {
            String[] f = line.split(" +");
            if (f[0].matches("cpu\\d+")) {
                // user nice system idle iowait irq softirq steal
                busy.put(Integer.valueOf(f[0].substring(3)), Long.parseLong(f[1]) + Long.parseLong(f[2])
                        + Long.parseLong(f[3]) + Long.parseLong(f[6]) + Long.parseLong(f[7]) + Long.parseLong(f[8]));
            }
        }
        return busy;
    }

    /** @return the threads of /proc; sends the comm, image and maps of those not seen before */
    private Map<Integer, Task> scan() throws IOException {
        Map<Integer, Task> now = new HashMap<>();
        List<IProcFrameRecord<?>> news = new ArrayList<>();
        for (File process : new File("/proc").listFiles((d, name) -> name.matches("\\d+"))) {
            int pid = Integer.parseInt(process.getName());
            File[] threads = new File(process, "task").listFiles();
            String image = "";
            try {
                image = Files.readSymbolicLink(new File(process, "exe").toPath()).toString();
            } catch (IOException e) {
                // a kernel thread, or not ours to read
            }
            for (File thread : threads == null ? new File[0] : threads) {
                String stat = read(new File(thread, "stat"));
                if (stat == null) {
                    continue;
                }
                int tid = Integer.parseInt(thread.getName());
                // after "pid (comm) ": field 3, the state, is f[0]; utime 14, stime 15, kstkeip 30, processor 39
                String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                now.put(tid, new Task(pid, tid, Long.parseLong(f[11]) + Long.parseLong(f[12]), Integer.parseInt(f[36]),
                        Long.parseUnsignedLong(f[27])));
                if (!tasks.containsKey(tid)) {
                    news.add(new CommMessage(pid, tid, image, stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'))));
                    String maps = pid == tid ? read(new File(process, "maps")) : null;
                    if (maps != null) {
                        news.add(new MapsMessage(pid, tid, maps));
                    }
                }
            }
        }
        if (!news.isEmpty()) {
            send(new ProcFrame(0, news));
        }
        return now;
    }

    /** @return the pc that the thread's syscall file, else its stat, shows; 0 for none */
    private static long pc(Task task) {
        String syscall = read(new File("/proc/" + task.pid + "/task/" + task.tid + "/syscall"));
        if (syscall != null && !syscall.startsWith("running")) {
            String[] f = syscall.strip().split(" ");
            if (f.length >= 3) {
                return Long.parseUnsignedLong(f[f.length - 1].substring(2), 16);
            }
        }
        return task.eip;
    }

    private void tick(int[] keys) throws IOException {
        long time = clock(CLOCK_MONOTONIC_RAW);
        Map<Integer, Task> now = scan();
        Map<Integer, Task> top = new HashMap<>();
        List<Task> ran = new ArrayList<>();
        for (Task task : now.values()) {
            Task before = tasks.getOrDefault(task.tid, IDLE);
            if (!tasks.containsKey(task.tid) || task.time > before.time) {
                ran.add(task);
                Task most = top.get(task.cpu);
                if (most == null || task.time - before.time > most.time - tasks.getOrDefault(most.tid, IDLE).time) {
                    top.put(task.cpu, task);
                }
            }
        }
        Map<Integer, Long> busyNow = busy();
        Map<Integer, ByteBuffer> perf = new TreeMap<>();
        for (int cpu : busyNow.keySet()) {
            Task in = top.getOrDefault(cpu, IDLE);
            Task out = running.getOrDefault(cpu, IDLE);
            if (in.tid != out.tid) {
                swtch(buffer(perf, cpu), cpu, out, in, true, time);
                swtch(buffer(perf, cpu), cpu, in, out, false, time);
            }
        }
        for (Task task : ran) {
            long pc = pc(task);
            if (pc != 0) {
                // PERF_RECORD_SAMPLE, PERF_RECORD_MISC_USER: ip, pid, tid, time, cpu, res, nr, callchain
                buffer(perf, task.cpu).putInt(9).putShort((short) 2).putShort((short) 64).putLong(pc).putInt(task.pid)
                        .putInt(task.tid).putLong(time).putInt(task.cpu).putInt(0).putLong(2).putLong(-512).putLong(pc);
            }
        }
        List<PerfDataFrameRecord> records = new ArrayList<>();
        perf.forEach((cpu, buffer) -> records.add(new PerfDataFrameRecord(cpu, Arrays.copyOf(buffer.array(), buffer.position()))));
        if (!records.isEmpty()) {
            send(new PerfDataFrame(records));
        }
        List<BlockCounterRecord> counters = new ArrayList<>(List.of(new BlockCounterRecord(0, time - start)));
        for (Map.Entry<Integer, Long> cpu : busyNow.entrySet()) {
            counters.add(new BlockCounterRecord(2, cpu.getKey()));
            for (int key : keys) {
                counters.add(new BlockCounterRecord(key, cpu.getValue() - busy.getOrDefault(cpu.getKey(), cpu.getValue())));
            }
        }
        send(new BlockCounterFrame(0, counters));
        tasks = now;
        running = top;
        busy = busyNow;
    }

    private static ByteBuffer buffer(Map<Integer, ByteBuffer> perf, int cpu) {
        ByteBuffer buffer = perf.computeIfAbsent(cpu, c -> ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN));
        if (buffer.remaining() < 64) {
            ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
            perf.put(cpu, larger.put(buffer.flip()));
            return larger;
        }
        return buffer;
    }

    /**
     * PERF_RECORD_SWITCH_CPU_WIDE of the task, switching to or from the other (next_prev), with the sample_id
     * of the attribute: pid, tid, time, cpu, res.
     */
    private static void swtch(ByteBuffer buffer, int cpu, Task task, Task other, boolean out, long time) {
        buffer.putInt(15).putShort((short) (out ? 0x2000 : 0)).putShort((short) 40).putInt(other.pid)
                .putInt(other.tid).putInt(task.pid).putInt(task.tid).putLong(time).putInt(cpu).putInt(0);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void send(IMessage<?> frame) throws IOException {
        ByteArrayOutputStreamAPCByteWriter body = new ByteArrayOutputStreamAPCByteWriter();
        int token = ((IMessageCodec) frame.getCodec()).encode(frame, context, body);
        ByteArrayOutputStreamAPCByteWriter data = new ByteArrayOutputStreamAPCByteWriter();
        data.writePackedInt(token);
        data.write(body.data());
        byte[] bytes = data.data();
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        out.write(bytes);
        out.flush();
    }
}
