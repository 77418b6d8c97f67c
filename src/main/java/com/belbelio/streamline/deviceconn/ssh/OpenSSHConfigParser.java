/*
 * Parsing runs in two passes. The first reads the file into blocks in file order, each holding one
 * Host line's patterns and its settings as lowercase keyword and value pairs. The second takes
 * every pattern free of wildcards and negation as an alias and resolves it against all blocks in
 * order, so first-wins comes from block order plus putIfAbsent. The class keeps no state;
 * everything lives in locals of parse.
 */
package com.belbelio.streamline.deviceconn.ssh;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the targets of an OpenSSH client config file (such as ~/.ssh/config): one per host alias
 * without wildcards, with the HostName, Port, User and IdentityFile settings that apply to it. As in
 * OpenSSH, the first value found for a setting wins, IdentityFile values add up, and a "Host" line
 * with patterns (*, ?, !negation) gives settings to every alias it matches.
 */
public final class OpenSSHConfigParser {
    /**
     * One target: its alias (id), host name, port, user and identity files.
     */
    public static record SSHTargetConfig(@NonNull String id, @NonNull String hostname, int port,
            @NonNull String username, @NonNull List<@NonNull File> identityFiles) {
    }

    /**
     * Settings keep file order, which resolve relies on for first-wins.
     */
    private record Block(@NonNull String @NonNull [] patterns, @NonNull List<@NonNull String @NonNull []> settings) {
    }

    private OpenSSHConfigParser() {
    }

    public static @NonNull List<@NonNull SSHTargetConfig> parse(@NonNull File configFile) throws IOException {
        final List<Block> blocks = new ArrayList<>();
        // Settings above any Host line land in this block, whose "*" pattern matches every alias.
        Block current = new Block(new String[] { "*" }, new ArrayList<>());
        blocks.add(current);
        for (String line : Files.readAllLines(configFile.toPath())) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // "Keyword value", "Keyword=value" or "Keyword = value"
            final String[] kv = trimmed.split("\\s*=\\s*|\\s+", 2);
            // The keyword is lowercased so it matches in any case. The split keeps everything
            // after the first separator, so "Host a b" gives the value "a b" and "Port=2222" gives
            // "2222".
            final String keyword = kv[0].toLowerCase(Locale.ROOT);
            final String value = (kv.length > 1) ? unquote(kv[1].trim()) : "";
            if (keyword.equals("host")) {
                // A new block starts here, so later settings apply only to aliases matching these
                // patterns; "Host dev* box1" gives the patterns dev* and box1.
                current = new Block(value.split("\\s+"), new ArrayList<>());
                blocks.add(current);
            } else if (keyword.equals("match")) {
                // Match criteria are not evaluated; their settings are skipped.
                current = new Block(new String[0], new ArrayList<>());
                // With no patterns, matches() is false for every alias, so the lines up to the
                // next Host are kept but never applied.
                blocks.add(current);
            } else {
                current.settings().add(new String[] { keyword, value });
            }
        }

        final List<@NonNull SSHTargetConfig> targets = new ArrayList<>();
        for (Block block : blocks) {
            for (String alias : block.patterns()) {
                // A pattern holding *, ? or ! is never a target. An alias named on several Host
                // lines is resolved once, at its first appearance, since resolve already merges
                // every block.
                if (!alias.matches(".*[*?!].*") && targets.stream().noneMatch(t -> t.id().equals(alias))) {
                    targets.add(resolve(alias, blocks));
                }
            }
        }
        return targets;
    }

    /**
     * Applies, in file order, each block whose patterns accept the alias. Identity files add up
     * across blocks, while other keywords keep their first value.
     */
    private static @NonNull SSHTargetConfig resolve(@NonNull String alias, @NonNull List<Block> blocks) {
        final Map<String, String> values = new HashMap<>();
        final List<@NonNull File> identityFiles = new ArrayList<>();
        for (Block block : blocks) {
            if (matches(alias, block.patterns())) {
                for (String[] setting : block.settings()) {
                    if (setting[0].equals("identityfile")) {
                        identityFiles.add(new File(expandHome(setting[1])));
                    } else {
                        values.putIfAbsent(setting[0], setting[1]);
                    }
                }
            }
        }
        // HostName defaults to the alias, and %h in it becomes the alias, so "HostName %h.lan"
        // under Host box1 gives box1.lan.
        final String hostname = values.getOrDefault("hostname", alias).replace("%h", alias);
        // A Port that is not a number throws NumberFormatException out of parse.
        final int port = Integer.parseInt(values.getOrDefault("port", "22"));
        final String username = values.getOrDefault("user", System.getProperty("user.name"));
        return new SSHTargetConfig(alias, hostname, port, username, identityFiles);
    }

    /**
     * The alias matches when some plain pattern matches and no negated one does. With patterns *
     * and !box2, box1 matches and box2 does not, and a Host line of only negations matches
     * nothing.
     */
    private static boolean matches(@NonNull String alias, @NonNull String @NonNull [] patterns) {
        boolean matched = false;
        for (String pattern : patterns) {
            final boolean negated = pattern.startsWith("!");
            final String glob = negated ? pattern.substring(1) : pattern;
            // The glob is quoted so other characters stay literal, then * and ? break out of the
            // quote as .* and . in the regex; web? becomes \Qweb\E.\Q\E.
            if (alias.matches(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))) {
                if (negated) {
                    return false;
                }
                matched = true;
            }
        }
        return matched;
    }

    private static @NonNull String unquote(@NonNull String value) {
        // Strips one pair of double quotes only when both ends have one; a lone quote character is
        // left as is.
        return ((value.length() >= 2) && value.startsWith("\"") && value.endsWith("\""))
                ? value.substring(1, value.length() - 1)
                : value;
    }

    private static @NonNull String expandHome(@NonNull String path) {
        final @Nullable String home = System.getProperty("user.home");
        // Only a leading ~/ is expanded, so ~/keys/id becomes the home directory followed by
        // /keys/id. A bare ~, ~user or a missing user.home leaves the path unchanged.
        return (path.startsWith("~/") && (home != null)) ? home + path.substring(1) : path;
    }
}
