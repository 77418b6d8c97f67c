package com.belbelio.streamline.deviceconn.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenSSHConfigParserTest {
    @Test
    void readsTargets(@TempDir Path dir) throws Exception {
        final Path config = Files.writeString(dir.resolve("config"), """
                # targets
                Host dev board
                    HostName %h.lan
                    User alice
                Host board
                    Port=2222
                    User bob
                    IdentityFile "/keys/board"
                Host * !board
                    IdentityFile /keys/any
                Host *.lan
                    User carol
                """);
        assertEquals(List.of(
                new OpenSSHConfigParser.SSHTargetConfig("dev", "dev.lan", 22, "alice", List.of(new File("/keys/any"))),
                new OpenSSHConfigParser.SSHTargetConfig("board", "board.lan", 2222, "alice",
                        List.of(new File("/keys/board")))),
                OpenSSHConfigParser.parse(config.toFile()));
    }
}
