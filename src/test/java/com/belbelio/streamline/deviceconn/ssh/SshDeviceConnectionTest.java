/*
 * Checks SshDeviceConnection against TestSshd's loopback server, running commands through its
 * interactive shell and asynchronously. It also checks
 * TerminalWrapperConstants.pushTerminalWrapper on its own, with lambdas in place of a device.
 */
package com.belbelio.streamline.deviceconn.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.CommandStatus;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.lib.TerminalWrapperConstants;

import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SshDeviceConnectionTest {
    @Test
    void runsCommandThroughTerminalWrapper() throws Exception {
        TestSshd.start();
        try (SshDeviceConnection ssh = new SshDeviceConnection(TestSshd.config(null), null, new TIntIntHashMap())) {
            final InteractiveCommandResult result = ssh.getInteractiveShell().runCommandAndGetOutput("sh", "-c",
                    "echo \"it's $0\"; echo err >&2; exit 3", "a b");
            assertEquals(List.of("it's a b"), result.output);
            assertEquals(List.of("err"), result.errors);
            assertEquals("exited with 3", result.status.toString());
            // Beyond the failure that the basic connection's test checks, the status here must
            // name the signal.
            assertEquals("killed by signal 9", ssh.runCommandAsync("sh", "-c", "kill -9 $$").get().status.toString());
        }
    }

    @Test
    void aMachineOfNoOtherArchitectureGetsTheX86Wrapper() throws Exception {
        final List<File> pushed = new ArrayList<>();
        // The first lambda answers the architecture query with i686 and exit 0, and the second
        // records each pushed file. A null result and exactly one push mean that one wrapper was
        // pushed for a machine that matches no other architecture.
        assertNull(TerminalWrapperConstants.pushTerminalWrapper("wrapper",
                () -> new InteractiveCommandResult(CommandStatus.exited((byte) 0), List.of("i686"), null), file -> {
                    pushed.add(file);
                    return "pushed";
                }, path -> true, (from, to) -> true));
        assertEquals(1, pushed.size());
    }
}
