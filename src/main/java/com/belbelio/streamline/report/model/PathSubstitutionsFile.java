/*
 * Maps directory prefixes of source paths recorded in a report to directories where those sources
 * can be found on the local disk. Two prefix maps are kept: user substitutions read from and
 * written to an XML file beside the report directory, and default substitutions inferred by
 * prepopulateFrom. prepopulateFrom groups the referenced files by leaf name, walks the search
 * directories for files with the same names, strips the matching trailing directories of each pair
 * to get a candidate root pair, and keeps the root pair with the most votes. computeUpdatedPath
 * tries the user map, then the default map, and falls back to the recorded path. The default map
 * is replaced and read only while holding its own lock.
 */
package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.report.model.Messages;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.CountedInputStream;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.io.FileUtils;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class PathSubstitutionsFile {
    /**
     * Prefix given to empty or relative parent directories in computeUpdatedPath, so they take an
     * absolute form that a substitution prefix can match.
     */
    public static final String RELATIVE_PATH_REMAP_BASE = "/UNSPECIFIED";

    // Attributes
    private static final String ATTR_PREFIX = "prefix";
    private static final String ATTR_REPLACEMENT = "replacement";

    /**
     * Resolved against the report directory, so the overrides file sits in the report directory's
     * parent.
     */
    private static final String STATIC_FILENAME = "../path_overrides.xml";

    // Elements
    private static final String TAG_PATH_SUBSTITUTION = "path_substitution";
    private static final String TAG_PATH_SUBSTITUTIONS = "path_substitutions";

    /**
     * Takes the first prefix in getSubstitutionOrder order that the path starts with, and re-roots
     * the rest of the path under its replacement. For example, "/build/src/a" with {"/build" ->
     * "/home/me"} gives new File("/home/me", "/src/a"), that is "/home/me/src/a". Matching is by
     * string prefix, not by path component. A path that no key prefixes is returned unchanged.
     */
    public static @NonNull String adjustPathForSubstitutions( @NonNull String path, @NonNull Map<@NonNull String, @NonNull String> substitutions ) {
        for ( Pair<String, String> entry : getSubstitutionOrder(substitutions) ) {
            String key = entry.first;
            String val = entry.second;
            if ( path.startsWith(key) ) {
                return NullChecking.neverNull(new File(val, path.substring(key.length())).toString());
            }
        }
        return path;
    }

    /**
     * Returns the entries as a new list in which a key comes before any other key that is a string
     * prefix of it, so the most specific prefix is tried first. For example, "/src/lib" sorts
     * ahead of "/src". Keys unrelated by prefix fall back to natural string order.
     */
    public static <T> @NonNull List<@NonNull Pair<@NonNull String, T>> getSubstitutionOrder( @NonNull Map<@NonNull String, T> substitutions ) {
        ArrayList<Pair<String, T>> result = substitutions.entrySet().stream()
                .map(e -> new Pair<>(e.getKey(), e.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
        Collections.sort(result, (o1, o2) -> {
            String k1 = o1.first;
            String k2 = o2.first;
            if (k1.startsWith(k2)) {
                return -1;
            }
            if (k2.startsWith(k1)) {
                return 1;
            }
            return k1.compareTo(k2);
        });
        return result;
    }

    /**
     * For each source root, picks the target root with the strictly highest vote count. A tie at
     * the top count gives no mapping for that root. For example, {"/h/x":3, "/h2/x":1} gives
     * "/h/x", while {"/h/x":3, "/h2/x":3} gives nothing. The monitor advances once per source
     * root. On cancellation the map built so far is returned.
     */
    private static @NonNull Map<@NonNull String, @NonNull String> computeNewDefaultPathSubstitutions( @NonNull Map<@NonNull String, @NonNull TObjectIntMap<@NonNull String>> fromToCount, @NonNull IProgressMonitor monitor ) {
        HashMap<String, String> newDefaultPathSubstitutions = new HashMap<>();
        for (Pair<String, TObjectIntMap<String>> entry : getSubstitutionOrder(fromToCount)) {
            String fromPath = entry.first;
            String bestToPath = null;
            int bestCount = 0;
            boolean bestIsDiplicated = false;
            for (TObjectIntIterator<String> it = entry.second.iterator(); it.hasNext();) {
                it.advance();
                String toPath = it.key();
                int count = it.value();
                // A strictly higher count clears the tie flag, so only a tie at the final maximum
                // suppresses the mapping.
                if (bestToPath == null || bestCount < count) {
                    bestToPath = toPath;
                    bestCount = count;
                    bestIsDiplicated = false;
                } else if (bestCount == count) {
                    bestIsDiplicated = true;
                }
            }
            if (!bestIsDiplicated) {
                if (bestToPath != null) {
                    newDefaultPathSubstitutions.put(fromPath, bestToPath);
                }
            }
            monitor.worked(1);
            if (monitor.isCanceled()) {
                return newDefaultPathSubstitutions;
            }
        }
        return newDefaultPathSubstitutions;
    }

    /**
     * Counts how often each (source root, target root) pair is derived across every referenced
     * file and every same-named file found on disk. The result is keyed by source root and holds
     * votes per target root. Only names that have candidates advance the monitor, so the work done
     * can stay below the total given by the caller.
     */
    private static @NonNull Map<@NonNull String, @NonNull TObjectIntMap<@NonNull String>> computePossibleMappings( @NonNull Map<@NonNull String, List<@NonNull SourceFile>> allSourceFileNames,
            @NonNull Map<@NonNull String, @NonNull Set<@NonNull ObjIntPair<@NonNull Path>>> nameToPossibileMatches, @NonNull IProgressMonitor monitor ) {
        HashMap<String, TObjectIntMap<String>> fromToCount = new HashMap<>();
        for (Map.Entry<String, List<SourceFile>> entry : allSourceFileNames.entrySet()) {
            String sfName = entry.getKey();
            List<SourceFile> sfPaths = entry.getValue();
            Set<ObjIntPair<Path>> possibilities = nameToPossibileMatches.get(sfName); // from files found on the filesystem
            if (possibilities != null && !possibilities.isEmpty()) {
                for (SourceFile sfPath : sfPaths) {
                    for (ObjIntPair<Path> possibility : possibilities) {
                        // The candidate's depth below its search root caps how many shared
                        // trailing directories may be stripped, so the target root never climbs
                        // above that search root.
                        Pair<String, String> mapping = findCommonRoot(sfPath, possibility.first, possibility.second);
                        if (mapping == null) {
                            continue;
                        }
                        // The inner map's no-entry value is 0. adjustOrPutValue then inserts 1 for
                        // a new target root or adds 1 to an existing one.
                        TObjectIntMap<String> innerMap = fromToCount.computeIfAbsent(mapping.first, k -> new TObjectIntHashMap<>(10, 0.5f, 0));
                        innerMap.adjustOrPutValue(mapping.second, 1, 1);
                    }
                }
                monitor.worked(1);
                if (monitor.isCanceled()) {
                    return fromToCount;
                }
            }
        }
        return fromToCount;
    }

    /**
     * Walks each search directory and records, by leaf name, every file whose name matches a
     * referenced source file, together with its component depth below the search root. Directories
     * are tracked by canonical form across all roots, so overlapping search directories are
     * scanned only once. An IOException from a walk is logged and the next directory is still
     * scanned, and the monitor advances once per search directory.
     */
    private static @NonNull Map<@NonNull String, @NonNull Set<@NonNull ObjIntPair<@NonNull Path>>> findAllPossibleSourceMatches( @NonNull List<@NonNull File> defaultSearchDirs,
            @NonNull Map<@NonNull String, @NonNull List<@NonNull SourceFile>> allSourceFileNames, @NonNull IProgressMonitor monitor ) {
        HashMap<String, Set<ObjIntPair<Path>>> nameToPossibileMatches = new HashMap<>();
        HashSet<File> allVisitedDirectories = new HashSet<>();
        for (File searchDir : defaultSearchDirs) {
            try {
                final Path rootDirPath = FileUtils.canonicalise(searchDir).toPath();
                Files.walkFileTree(rootDirPath, new SimpleFileVisitor<Path>() {
                    // Counts the components of the file relative to the walk root. For example,
                    // root /r and file /r/a/b/x.c give 3. A result of 0 tells the caller to skip
                    // the file.
                    private static int splitPathParts( @NonNull Path rootDirPath, @NonNull Path file ) {
                        Path relPath = rootDirPath.relativize(file);
                        int count = 0;
                        for (Path name : relPath) {
                            String str = name.toString();
                            if (str.isEmpty() || str.contentEquals("..")) {
                                assert false : "Shouldn't expect .. in relativized path";
                                return 0;
                            } else if (str.contentEquals(".")) {
                                assert false : "Shouldn't expect . or blank in relativized path";
                                continue;
                            }
                            count++;
                        }
                        return count;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                        File absFile = FileUtils.canonicalise(dir.toFile());
                        if (monitor.isCanceled()) {
                            return FileVisitResult.TERMINATE;
                        }

                        // add returns false for a canonical directory already seen, in this walk
                        // or an earlier one, so its subtree is skipped.
                        if (!allVisitedDirectories.add(absFile)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        monitor.subTask(absFile.getPath());
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                        String name = file.getFileName().toString();
                        if (allSourceFileNames.containsKey(name)) {
                            int pathPartsCount = splitPathParts(rootDirPath, file);
                            // Files with a depth of 0 are left out, because findCommonRoot rejects
                            // a parent limit of 0.
                            if (pathPartsCount > 0) {
                                Set<ObjIntPair<Path>> set = nameToPossibileMatches.computeIfAbsent(name, k -> new HashSet<>());
                                set.add(new ObjIntPair<>(file, pathPartsCount));
                            }
                        }

                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                CommonPlugin.warning("Failed scanning default source path due to exception", e);
            }
            monitor.worked(1);
        }
        return nameToPossibileMatches;
    }

    private static @Nullable Pair<@NonNull String, @NonNull String> findCommonRoot( @NonNull SourceFile sourceFile, @NonNull Path possibilePath, int maxParentCount ) {
        return findCommonRoot(sourceFile.filePath, possibilePath.toString(), maxParentCount);
    }

    /**
     * Strips the trailing directory names that both parents share and returns the remaining
     * (source root, target root) pair. It returns null when the leaf names differ or the parents
     * are already equal. maxParentCount limits the number of parents examined, and a negative
     * value means no limit. For example, "/build/a/b/x.c" and "/r/a/b/x.c" with a limit of 3 lead
     * to 2 strips and give ("/build", "/r").
     */
    private static @Nullable Pair<@NonNull String, @NonNull String> findCommonRoot( @NonNull String sourcePath, @NonNull String targetPath, int maxParentCount ) {
        if (maxParentCount == 0) {
            throw new IllegalArgumentException();
        }
        sourcePath = NullChecking.neverNull(FilePath.normalizeFullPath(sourcePath));
        targetPath = NullChecking.neverNull(FilePath.normalizeFullPath(targetPath));
       String sourceName = NullChecking.neverNull(FilePath.getLeafName(sourcePath));
       String targetName = NullChecking.neverNull(FilePath.getLeafName(targetPath));
        if (!sourceName.contentEquals(targetName)) {
            return null; // leaf name doesn't match, no possibility for this candidate
        }

        String sourceParent = NullChecking.neverNull(FilePath.getParent(sourcePath, false));
        String targetParent = NullChecking.neverNull(FilePath.getParent(targetPath, false));
        if (sourceParent.contentEquals(targetParent)) {
            return null; // same parent directory, nothing to substitute
        }

        // A positive limit is used up one per parent step, and -1 stays -1, so the loop then stops
        // only on the first differing directory name.
        maxParentCount = maxParentCount > 0 ? maxParentCount - 1: -1;
        while (maxParentCount != 0 && NullChecking.neverNull(FilePath.getLeafName(sourceParent)).contentEquals(FilePath.getLeafName(targetParent))) {
            sourceParent = NullChecking.neverNull(FilePath.getParent(sourceParent, false));
            targetParent = NullChecking.neverNull(FilePath.getParent(targetParent, false));
            maxParentCount = maxParentCount > 0 ? maxParentCount - 1: -1;
        }

        return new Pair<>(sourceParent, targetParent);
    }

    private static @NonNull File getFile( @NonNull File reportDir ) {
        return CommonFileUtils.getFile(new File(reportDir, STATIC_FILENAME));
    }

    /**
     * Derives a mapping from one known pair of recorded and actual paths with no strip limit. An
     * existing entry for the same source root is overwritten.
     */
    private static boolean updateSubstitutionsBasedOnFile( @NonNull Map<@NonNull String, @NonNull String> pathSubstitutions, @NonNull String sourcePath, @NonNull String targetPath ) {
        Pair<String, String> mapping = findCommonRoot(sourcePath, targetPath, -1);
        if (mapping == null) {
            return false;
        }
        pathSubstitutions.put(mapping.first, mapping.second);
        return true;
    }

    /**
     * Inferred substitutions. Each use is synchronized on this map, because prepopulateFrom swaps
     * its contents while lookups may be running.
     */
    private final @NonNull Map<@NonNull String, @NonNull String> mDefaultPathSubstitutions = new HashMap<>();
    /**
     * User substitutions, loaded in the constructor and written by save.
     */
    private final @NonNull Map<@NonNull String, @NonNull String> mPathSubstitutions = new HashMap<>();

    private final @NonNull File reportDirectory;

    /**
     * Loads the user substitutions. Any exception, including a missing file, is swallowed, which
     * leaves the map empty or partly filled. Entries with an empty prefix are ignored, an empty
     * replacement is kept, and a repeated prefix keeps its last value.
     */
    public PathSubstitutionsFile( @NonNull File reportDirectory, @NonNull IProgressTracker tracker ) {
        tracker.setSubTaskTitle(Messages.PATH_SUBSTITUTIONS);

        this.reportDirectory = reportDirectory;
        // Read in any path substutions
        try (CountedInputStream input = new CountedInputStream(getFile(reportDirectory))) {
            tracker.setProgressProvider(input);
            try (XMLParser parser = XMLParser.create(input)) {
                String tag;
                while ((tag = parser.nextTag()) != null) {
                    if (TAG_PATH_SUBSTITUTIONS.equals(tag)) {
                        String marker = parser.getMarker();
                        // The marker keeps this inner loop inside the current path_substitutions
                        // element.
                        while ((tag = parser.nextTag(marker)) != null) {
                            if (TAG_PATH_SUBSTITUTION.equals(tag)) {
                                String prefix = parser.getAttribute(ATTR_PREFIX, "");
                                String replacement = parser.getAttribute(ATTR_REPLACEMENT, "");
                                if (!prefix.isEmpty()) {
                                    mPathSubstitutions.put(prefix, replacement);
                                    tracker.update();
                                }
                            } else {
                                parser.skip();
                            }
                        }
                    } else {
                        parser.skip();
                    }

                    tracker.update();
                }
            }
            tracker.update();
            tracker.setProgressProvider(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first candidate that exists as a regular file. User substitutions win over
     * defaults, and if neither produces an existing file, the normalized recorded path is returned
     * whether or not it exists. Directories that isSpecialDirectory flags skip substitution
     * entirely.
     */
    public @NonNull String computeUpdatedPath( @NonNull SourceFile sourceFile ) {
        String name = sourceFile.getFileName();
        String dir = FilePath.normalizeFullPath(sourceFile.getParentPath());
        assert(dir != null);
        // For example, a relative parent "src" is anchored under RELATIVE_PATH_REMAP_BASE before
        // prefix matching.
        if (dir.isEmpty() || !FilePath.isFullPath(dir)) {
            dir = FilePath.getFullPath(RELATIVE_PATH_REMAP_BASE, dir);
        }

        if (!isSpecialDirectory(dir, false)) {
            {
                String fullPath = FilePath.getFullPath(adjustPathForSubstitutions(dir, mPathSubstitutions), name);
                File file = new File(fullPath);
                if (file.isFile()) {
                    return fullPath;
                }
            }

            synchronized (mDefaultPathSubstitutions) {
                String fullPath = FilePath.getFullPath(adjustPathForSubstitutions(dir, mDefaultPathSubstitutions), name);
                File file = new File(fullPath);
                if (file.isFile()) {
                    return fullPath;
                }
            }
        }
        return NullChecking.neverNull(FilePath.normalizeFullPath(sourceFile.filePath));
    }

    /**
     * Returns the internal map itself, so changes made by callers affect lookups and what save
     * writes.
     */
    public @NonNull Map<@NonNull String, @NonNull String> getPathSubstitutions() {
        return mPathSubstitutions;
    }

    /**
     * True when the directory, once normalized and stripped of one trailing separator, equals the
     * report directory. With filterApcPaths it is also true for the report directory's parent, and
     * for any path containing ".apc/" or ending in ".apc" in any case. For example,
     * "/x/Run.APC/src" matches.
     */
    public boolean isSpecialDirectory( @NonNull String directory, boolean filterApcPaths ) {
        final String path = FilePath.getFullPath(reportDirectory);

        directory = NullChecking.neverNull(FilePath.normalizeFullPath(directory));
        if (directory.endsWith(FilePath.PATH_SEPARATOR)) {
            directory = directory.substring(0, directory.length() - 1);
        }

        if (path.equals(directory)) {
            return true;
        }

        if (filterApcPaths) {
            if (FilePath.getParent(path, false).equals(directory)) {
                return true;
            }

            String dir = directory.toLowerCase();
            if (dir.contains(".apc/") || dir.endsWith(".apc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the default substitutions in three monitored stages. Cancellation after any stage
     * returns false and keeps the previous defaults. Only a full run swaps in the new map and
     * returns true.
     */
    public boolean prepopulateFrom( @NonNull Set<@NonNull SourceFile> referencedSourceFiles, @NonNull List<@NonNull File> defaultSearchDirs, @NonNull IProgressMonitor monitor ) {
        CommonPlugin.info("Updating default source directory mappings for " + reportDirectory.getParent(), null);
        monitor.beginTask("Enumerating source files", IProgressMonitor.UNKNOWN);
        // Grouping by leaf name lets the filesystem walk test each file with one map lookup.
        final Map<String, List<SourceFile>> allSourceFileNames = referencedSourceFiles.stream().collect(Collectors.groupingBy(SourceFile::getFileName));

        monitor.beginTask("Scanning filesystem", defaultSearchDirs.size());
        final Map<String, Set<ObjIntPair<Path>>> nameToPossibileMatches = findAllPossibleSourceMatches(defaultSearchDirs, allSourceFileNames, monitor);
        if (monitor.isCanceled()) {
            return false;
        }

        monitor.beginTask("Determining possible mappings", allSourceFileNames.size());
        final Map<String, TObjectIntMap<String>> fromToCount = computePossibleMappings(allSourceFileNames, nameToPossibileMatches, monitor);
        if (monitor.isCanceled()) {
            return false;
        }

        monitor.beginTask("Creating default source path mappings", fromToCount.size());
        Map<String, String> newDefaultPathSubstitutions = computeNewDefaultPathSubstitutions(fromToCount, monitor);
        if (monitor.isCanceled()) {
            return false;
        }

        CommonPlugin.info(String.format("There are now %d default path substitutions for %s", newDefaultPathSubstitutions.size(),
                reportDirectory.getParent()), null);
        // Clear and putAll run under the same lock as the lookups in computeUpdatedPath, so a
        // lookup never sees a half-filled map.
        synchronized (mDefaultPathSubstitutions) {
            mDefaultPathSubstitutions.clear();
            mDefaultPathSubstitutions.putAll(newDefaultPathSubstitutions);
        }
        return true;
    }

    /**
     * With no user substitutions, the file is deleted rather than written empty. Write errors are
     * logged and not rethrown.
     */
    public void save() {
        try {
            File file = getFile(reportDirectory);
            // Write out path substitutions
            if (mPathSubstitutions.isEmpty()) {
                file.delete();
            } else {
                try (XMLGenerator xml = XMLGenerator.create(file)) {
                    xml.startDocument();
                    xml.startTag(TAG_PATH_SUBSTITUTIONS);
                    if (!mPathSubstitutions.isEmpty()) {
                        for (Map.Entry<String, String> entry : mPathSubstitutions.entrySet()) {
                            xml.startEmptyTag(TAG_PATH_SUBSTITUTION);
                            xml.addAttribute(ATTR_PREFIX, entry.getKey());
                            xml.addAttribute(ATTR_REPLACEMENT, entry.getValue());
                        }
                    }
                    xml.endTag(); // TAG_PATH_SUBSTITUTIONS
                    xml.endDocument();
                }
            }
        } catch (Exception ex) {
            CommonPlugin.error(ex);
        }
    }

    /**
     * Adds the derived mapping and persists it at once. It returns false, without touching the map
     * or the file, when the two paths give no mapping.
     */
    public boolean updateSubstitutionsBasedOnFile( @NonNull String sourcePath, @NonNull String targetPath ) {
        if (!updateSubstitutionsBasedOnFile(mPathSubstitutions, sourcePath, targetPath)) {
            return false;
        }
        save();
        return true;
    }

}
