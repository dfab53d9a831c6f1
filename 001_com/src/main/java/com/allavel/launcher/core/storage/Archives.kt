package com.allavel.launcher.core.storage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.zip.ZipFile
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * The single way a launcher package or runtime archive may write onto disk.
 *
 * Archives carry two promises: every entry resolves safely inside its
 * destination ([safeResolve] — traversal, absolute entries and writes through
 * links, each rejected by name), and we never expand to more bytes than an explicit
 * budget allows ([Archives.MAX_TEXT_ENTRY] for text-sized entries, a caller cap for binaries).
 */
object Archives {

    /** Default length limit for a resolved entry name. */
    private const val MAX_ENTRY = 4096

    /** A text-sized entry (manifests, `.meta`) past this is refused before parsing. */
    const val MAX_TEXT_ENTRY = 16 * 1024 * 1024

    /**
     * Resolve [entryName] against [destination], refusing anything that
     * escapes it. The name is syntactically validated FIRST
     * ([SafePaths.relativePathProblem]) so every entry gets the same rule;
     * the resolved path is then contained lexically.
     */
    fun safeResolve(destination: Path, entryName: String, maxLength: Int = MAX_ENTRY): Path {
        val root = destination.toAbsolutePath().normalize()
        var cleaned = entryName
        // Strip every leading "./" so "././a" and "a" resolve alike; tar entries passed in by
        // extractTarGz carry this prefix.
        while (cleaned.startsWith("./")) cleaned = cleaned.removePrefix("./")
        cleaned = cleaned.removeSuffix("/")
        // An empty name, "." or "./" maps to the destination itself, e.g. a tar's root directory
        // entry.
        if (cleaned.isEmpty() || cleaned == ".") return root
        SafePaths.relativePathProblem(cleaned, maxLength)?.let { problem ->
            throw UnsafeArchiveEntryException(entryName, problem.message)
        }
        val resolved = root.resolve(cleaned).normalize()
        // Path.startsWith compares whole components, so a sibling such as "dest2" is not taken as
        // inside "dest".
        if (!resolved.startsWith(root)) {
            throw UnsafeArchiveEntryException(entryName, "outside the destination")
        }
        return resolved
    }

    /**
     * Extract a zip by prefix from entry names: each entry whose name starts
     * with one of [prefixes] lands at the remainder, bytes streamed — content
     * is never decoded as text.
     * [maxTotalBytes] is a decompression-bomb budget across all matches ([Long.MAX_VALUE] =
     * unlimited); exceeding it aborts with [ArchiveTooLargeException].
     * Returns the relative names written.
     */
    fun extractPrefixed(zip: Path, destination: Path, prefixes: List<String>, maxTotalBytes: Long = Long.MAX_VALUE): List<String> {
        Files.createDirectories(destination)
        val written = mutableListOf<String>()
        var total = 0L
        ZipFile(zip.toFile()).use { zipFile ->
            val entries = Collections.list(zipFile.entries()).filterNot { it.isDirectory }
            // Prefixes form the outer loop, so an entry matching several prefixes is written once
            // per match, and a later write to the same relative name replaces the earlier one.
            for (prefix in prefixes) {
                for (entry in entries) {
                    if (!entry.name.startsWith(prefix)) continue
                    val relative = entry.name.removePrefix(prefix)
                    if (relative.isEmpty() || relative.endsWith("/")) continue
                    // Names extracted here are held to 255 characters, not the 4096 default.
                    val target = safeResolve(destination, relative, 255)
                    createParentInside(destination, target, entry.name)
                    // With no budget the bytes are copied directly, and only the capped branch
                    // counts toward total.
                    if (maxTotalBytes == Long.MAX_VALUE) {
                        zipFile.getInputStream(entry).use { input -> Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING) }
                    } else {
                        zipFile.getInputStream(entry).use { input ->
                            Files.newOutputStream(target).use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // total spans every entry and prefix, so the budget caps the
                                    // whole extraction, not one file. It is checked before
                                    // writing. With cap 100 and entries of 60 and 50 bytes, the
                                    // second entry fails after 40 of its bytes, and the first file
                                    // stays on disk.
                                    total += read
                                    if (total > maxTotalBytes) throw ArchiveTooLargeException(maxTotalBytes)
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                    }
                    // Records the name relative to the destination, without the prefix.
                    written += relative
                }
            }
        }
        return written
    }

    /**
     * [Files.createDirectories] through an EXISTING symlinked ancestor would
     * materialize and write THROUGH the link, escaping the destination.
     * After creating, the real parent must still be inside the real destination.
     */
    private fun createParentInside(destination: Path, target: Path, entryName: String) {
        // Directories are created before the check because toRealPath needs the parent to exist
        // before it can resolve links through it.
        Files.createDirectories(target.parent)
        // Both sides go through toRealPath, so a link inside the destination's own path does not
        // cause a false rejection.
        val realRoot = destination.toRealPath()
        if (!target.parent.toRealPath().startsWith(realRoot)) {
            throw UnsafeArchiveEntryException(entryName, "written through a link outside the destination")
        }
    }

    /**
     * Extract selected entries from a zip into [destination].
     *
     * [include] receives the entry name only; entries it rejects are not
     * opened. [flatten] writes just the leaf file name.
     */
    fun extractZip(
        zip: Path,
        destination: Path,
        flatten: Boolean = false,
        include: (name: String) -> Boolean = { true },
    ): List<Path> {
        Files.createDirectories(destination)
        val written = mutableListOf<Path>()
        ZipFile(zip.toFile()).use { zipFile ->
            for (entry in Collections.list(zipFile.entries())) {
                if (entry.isDirectory) continue
                // include runs before any stream is opened, so rejected entries are never read.
                if (!include(entry.name)) continue
                // With flatten, "a/b/c.txt" becomes "c.txt"; entries sharing a leaf overwrite each
                // other, and the last one in zip order wins.
                val relative = if (flatten) entry.name.substringAfterLast('/') else entry.name
                val target = safeResolve(destination, relative)
                createParentInside(destination, target, entry.name)
                zipFile.getInputStream(entry).use { input -> Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING) }
                written += target
            }
        }
        return written
    }

    /**
     * Read one text-sized zip entry by full name. [maxBytes] bounds the
     * uncompressed read (at most one byte past the cap is read, so a hostile
     * central-directory size cannot lie); exceeding it throws
     * [ZipEntryTooLargeException]. Returns null when the entry is absent.
     */
    fun readZipEntry(zip: Path, name: String, maxBytes: Int = MAX_TEXT_ENTRY): String? = ZipFile(zip.toFile()).use { readZipEntry(it, name, maxBytes) }

    /**
     * Same as [readZipEntry] but against an ALREADY-OPEN [ZipFile] — for
     * callers parsing several text entries of one archive.
     */
    fun readZipEntry(zip: ZipFile, name: String, maxBytes: Int = MAX_TEXT_ENTRY): String? {
        val entry = zip.getEntry(name) ?: return null
        // The declared size gives a quick refusal, but it comes from the archive and may be -1 or
        // false, so the read below is the real bound.
        if (entry.size > maxBytes) throw ZipEntryTooLargeException(name, maxBytes)
        // Reading maxBytes + 1 separates "exactly at the cap" from "over it" without reading the
        // rest.
        val bytes = zip.getInputStream(entry).use { it.readNBytes(maxBytes + 1) }
        if (bytes.size > maxBytes) throw ZipEntryTooLargeException(name, maxBytes)
        // Decodes as UTF-8; malformed bytes become replacement characters instead of failing.
        return bytes.decodeToString()
    }

    /**
     * Stream one zip entry to [target] (bytes, no size cap). Returns true
     * when the entry existed.
     */
    fun copyZipEntry(zip: Path, name: String, target: Path): Boolean = ZipFile(zip.toFile()).use { zipFile ->
        val entry = zipFile.getEntry(name) ?: return false
        Files.createDirectories(target.parent)
        zipFile.getInputStream(entry).use { input -> Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING) }
        true
    }

    /**
     * Extract a gzip-compressed tar (with `./` entry prefixes) into [destination],
     * entry-by-entry, through the containment guard.
     */
    fun extractTarGz(archive: Path, destination: Path) {
        Files.createDirectories(destination)
        Files.newInputStream(archive).buffered().use { fileInput ->
            TarArchiveInputStream(GzipCompressorInputStream(fileInput)).use { tar ->
                var entry = tar.nextEntry
                while (entry != null) {
                    // Every tar entry, including directories and links, passes safeResolve before
                    // anything is created.
                    val target = safeResolve(destination, entry.name)
                    when {
                        entry.isDirectory -> {
                            createParentInside(destination, target, entry.name)
                            Files.createDirectories(target)
                        }
                        entry.isSymbolicLink -> {
                            createParentInside(destination, target, entry.name)
                            // Allow only links whose target, resolved lexically
                            // against the link's parent, stays inside the destination.
                            val resolvedLink = target.parent.resolve(entry.linkName).normalize()
                            if (!resolvedLink.startsWith(destination.toAbsolutePath().normalize())) {
                                throw UnsafeArchiveEntryException(entry.name, "symbolic link to ${entry.linkName} outside the destination")
                            }
                            // createSymbolicLink fails when something already exists at target.
                            Files.deleteIfExists(target)
                            // The link keeps linkName as written, so a relative link stays
                            // relative.
                            Files.createSymbolicLink(target, Path.of(entry.linkName))
                        }
                        else -> {
                            createParentInside(destination, target, entry.name)
                            // The tar stream ends at the current entry's size, so only this
                            // entry's bytes are copied.
                            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                            // Any execute bit (owner, group or other) makes the file executable
                            // for everyone; e.g. mode 0744 has the owner bit, so all get it.
                            if (entry.mode and 0b001_001_001 != 0) target.toFile().setExecutable(true, false)
                        }
                    }
                    entry = tar.nextEntry
                }
            }
        }
    }
}
