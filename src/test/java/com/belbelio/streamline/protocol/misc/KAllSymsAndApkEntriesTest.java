/*
 * Checks two misc helpers. One maps kernel symbols into per-module address ranges. The other looks
 * up attached APK entries by file name, by a process path fragment, or as the single attached APK.
 */
package com.belbelio.streamline.protocol.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belbelio.streamline.analysis.model.KernelSymbol;
import com.belbelio.streamline.protocol.misc.LinuxKAllSymsSymbolToModuleTransform.ModuleInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KAllSymsAndApkEntriesTest {
    @Test
    void kallsymsSymbolsMapToModuleRanges() throws Exception {
        // Worked sizes: "" runs from 0x1000 to mod's start at 0x3000, giving 0x2000. mod runs from
        // 0x3000 to dataonly's 0x5000, also 0x2000. top has no later module and so gets the full
        // 0x4000 (16 KiB) cap.
        final List<KernelSymbol> symbols = List.of(new KernelSymbol(0x1000, 'T', "_text", ""),
                new KernelSymbol(0x2000, 't', "last", ""), new KernelSymbol(0x0, 'A', "abs", ""),
                new KernelSymbol(0x3000, 'T', "init", "mod"), new KernelSymbol(0x5000, 'd', "data", "dataonly"),
                new KernelSymbol(0xffffffffff000000L, 't', "high", "top"));
        // A last text symbol extends its module up to the next module's start (even an empty one, "dataonly",
        // which is dropped), at most by 16 KiB; the absolute symbol is ignored; high addresses sort last.
        assertEquals(List.of(new ModuleInfo("", 0x1000, 0x2000), new ModuleInfo("mod", 0x3000, 0x2000),
                new ModuleInfo("top", 0xffffffffff000000L, 0x4000)),
                LinuxKAllSymsSymbolToModuleTransform.map(symbols));
    }

    @Test
    void attachedApkIsFoundByNameAndPath() {
        // app lists one native library and lite none; lookups return these same instances, which
        // assertSame checks.
        final ApkEntries app = new ApkEntries(new File("app.apk"), List.of("lib/arm64-v8a/libapp.so"));
        final ApkEntries lite = new ApkEntries(new File("app-lite.apk"), List.of());
        final AttachedApkEntries entries = new AttachedApkEntries(Map.of("app.apk", app, "app-lite.apk", lite));
        // Lookup by file name uses the map key exactly.
        assertSame(app, entries.getApkEntriesByFilename("app.apk"));
        // The directory app-1 contains "/app-" but not "/app-lite-", so only app.apk matches.
        assertSame(app, entries.getApkEntriesForNameMatched("/data/app/app-1/lib/arm64/libapp.so"));
        // Both fragments "/app-" and "/app-lite-" match, so the answer is ambiguous.
        assertNull(entries.getApkEntriesForNameMatched("/data/app/app-lite-2/base.apk"));
        // With two APKs attached there is no single one, so the answer is null; with one, below,
        // it is that one.
        assertNull(entries.getOnlyApk());
        assertSame(app, new AttachedApkEntries(Map.of("app.apk", app)).getOnlyApk());
    }
}
