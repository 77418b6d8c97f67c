/*
 * Covers three pass-two parts: APCEventQueues merging per-VM event streams in timestamp order up
 * to a boundary, the rules LinuxThreadTracker keeps for thread lifetimes and mappings, and
 * GatorPassTwoSortedEventStreamConsumer turning task ids into tracked threads before it forwards
 * calls. A reflective proxy stands in for each downstream stream and logs every call into a shared
 * list, so the assertions compare the exact order of calls.
 */
package com.belbelio.streamline.protocol.capture.apc.pass_two;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.protocol.capture.apc.pass_one.ICookieTracker;
import com.belbelio.streamline.protocol.capture.apc.pass_two.event_queue.APCEventQueues;
import com.belbelio.streamline.protocol.capture.apc.protocol.IGatorPerVirtualMachineProtocolEventConsumer.SchedulerSwitchReason;
import com.belbelio.streamline.protocol.misc.AttachedApkEntries;
import com.belbelio.streamline.protocol.misc.LinuxKAllSymsSymbolToModuleTransform.ModuleInfo;
import com.belbelio.streamline.protocol.misc.TaskId;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PassTwoOrderingAndThreadsTest {
    /** A stream of the interface that records each call as "vm:method:first argument" or its arguments. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String vm, List<Object> calls) {
        // Every method returns null; an empty vm switches to the list form, which keeps all the
        // arguments for the consumer test.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(vm.isEmpty() ? List.of(method.getName(), Arrays.asList(args))
                    : vm + ":" + method.getName() + ":" + args[0]);
            return null;
        });
    }

    private static LinuxThreadTracker tracker() {
        // The module given with 0x1000 and 0x2000 covers 0x1800, the address the kernel thread
        // lookup below uses.
        return new LinuxThreadTracker(0, t -> 1, List.of(new ModuleInfo("", 0x1000, 0x2000)),
                new AttachedApkEntries(Map.of()), false);
    }

    @Test
    void queuesDispatchAcrossVmsInTimestampOrderUpToTheBoundary() throws Exception {
        final List<Object> calls = new ArrayList<>();
        final IGatorPassTwoEventStream vm1 = recorder(IGatorPassTwoEventStream.class, "1", calls);
        final IGatorPassTwoEventStream vm2 = recorder(IGatorPassTwoEventStream.class, "2", calls);
        // Each VM gets its own recorder, so the logged prefix shows which VM an event was
        // dispatched to.
        final APCEventQueues queues = new APCEventQueues(null, vm -> (vm == 1) ? vm1 : vm2);
        final IGatorPassTwoEventStream q1 = queues.getQueueingEventStreamFor(1);
        final IGatorPassTwoEventStream q2 = queues.getQueueingEventStreamFor(2);
        q1.threadExit(30, new TaskId(1));
        q2.threadExit(10, new TaskId(2));
        q2.camView(7, "view"); // no timestamp: stays right after the event at 10
        q1.threadExit(10, new TaskId(3));
        q2.threadExit(40, new TaskId(4));

        // Events at or below 30 go out in time order across both VMs, and VM 2's event at 40 stays
        // queued.
        queues.flushUpTo(30);
        // The two events at 10 come out with VM 2's first, and camView stays right behind VM 2's
        // event at 10 instead of being placed by its first argument.
        assertEquals(List.of("2:threadExit:10", "2:camView:7", "1:threadExit:10", "1:threadExit:30"), calls);
        calls.clear();
        // flushAll drains what the boundary held back.
        queues.flushAll();
        assertEquals(List.of("2:threadExit:40"), calls);
    }

    @Test
    void threadsAreReusedUntilFreedForkIntoTheirProcessAndExecClearsMappings() throws Exception {
        final LinuxThreadTracker tracker = tracker();
        // For task (0, 0) tracked at -1, address 0x1800 resolves to the kernel executable path
        // through the module list.
        assertSame(IExecutablePath.KERNEL, tracker.track(-1, new TaskId(0, 0)).findMMapping(0x1800).executablePath);

        final IUniqueThread process = tracker.track(100, new TaskId(10, 10));
        tracker.rename(100, new TaskId(10, 10), "app", false);
        tracker.mmap(110, new TaskId(10, 10), 0, 0x400000, 0x1000, "/usr/bin/app");
        // The fork puts task 11 into process 10, so tracking 11 later gives a thread that shares
        // that process thread, its name and its mappings.
        tracker.fork(120, new TaskId(10, 10), new TaskId(10, 11));
        final IUniqueThread thread = tracker.track(130, new TaskId(11));
        assertSame(process, thread.getProcessThread());
        assertEquals("app", thread.getName());
        // 0x400800 lies inside the mapping at 0x400000 with length 0x1000.
        assertEquals("/usr/bin/app", thread.findMMapping(0x400800).executablePath.toString());

        // A rename with true clears the process's mappings, and the forked thread sees that too.
        tracker.rename(140, new TaskId(10, 10), "other", true);
        assertNull(thread.findMMapping(0x400800));

        tracker.exit(200, new TaskId(10, 11));
        // After the exit, the same thread is still returned 999,999,999 time units later; at
        // exactly 1,000,000,000 after the exit, a new thread is made.
        assertSame(thread, tracker.track(200 + 999_999_999L, new TaskId(11)));
        assertNotSame(thread, tracker.track(200 + 1_000_000_000L, new TaskId(11)));
    }

    @Test
    void sortedConsumerResolvesTasksAndForwards() throws Exception {
        final List<Object> calls = new ArrayList<>();
        final LinuxThreadTracker tracker = tracker();
        final GatorPassTwoSortedEventStreamConsumer consumer = new GatorPassTwoSortedEventStreamConsumer(
                new ICookieTracker() {}, tracker,
                recorder(IGatorPassTwoForAnalysisEventStream.class, "", calls));
        final ProcessingElementReference cpu = new ProcessingElementReferenceSet().get(DeviceType.CPU, 0, 0);
        // The fork itself is not forwarded, so only three of the four calls reach the recorder.
        consumer.threadFork(5, new TaskId(10, 10), new TaskId(10, 12));
        // The switch is forwarded with task 12 replaced by the thread the tracker holds for it.
        consumer.schedSwitch(10, cpu, new TaskId(10, 12), SchedulerSwitchReason.SCHEDULED);
        // With no task given, the marker is forwarded with the kernel thread as its second
        // argument.
        consumer.annotationMarker(20, null, AnnotationColour.WARNING_COLOUR, "system");
        // The exit is forwarded and also sets the thread's end timestamp to 30.
        consumer.threadExit(30, new TaskId(10, 12));

        // Tracking at 30 returns the thread that was already forwarded, so it can be compared with
        // the recorded arguments.
        final IUniqueThread thread = tracker.track(30, new TaskId(12));
        assertEquals(3, calls.size());
        assertEquals(List.of("schedSwitch", List.of(10L, cpu, thread, SchedulerSwitchReason.SCHEDULED)), calls.get(0));
        // Each recorded entry is the method name followed by the argument list, and the argument
        // at index 1 is the resolved thread.
        final IUniqueThread kernel = (IUniqueThread) ((List<?>) ((List<?>) calls.get(1)).get(1)).get(1);
        assertTrue(kernel.isKernel());
        assertEquals(List.of("threadExit", List.of(30L, thread)), calls.get(2));
        assertEquals(Long.valueOf(30), thread.getEndTimestamp());
    }
}
