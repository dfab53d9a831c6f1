package com.allavel.launcher.core.storage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.zip.ZipFile

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Reads and extracts archives whose contents may not be trusted, so they are
 * handled defensively:
 *
 *  - The **path** is confined to the extraction root ([safeResolve]), so a crafted
 *    entry name (absolute path, traversal) cannot escape the destination tree.
 *  - A tar **link target** is confined too: a symlink whose target leaves the tree
 *    is rejected rather than created, so an archive cannot plant a link to a path
 *    outside the installation and have a later write land there.
 *  - The unpacked **size** can be bounded: an archive cannot fill the disk by
 *    expanding from a small upload.
 *  - A ZIP **entry** can be claimed to be far larger than it is, so readers bound
 *    their buffers regardless of what the entry says.
 */
object Archives {

    /** Default length limit for an entry's relative path. */
    private const val MAX_ENTRY = 4096

    /** The largest ZIP entry read to memory. */
    const val MAX_TEXT_ENTRY: Int = 16 * 1024 * 1024

    /**
     * Resolves an archive entry inside [destination], refusing anything that would
     * escape it or that [SafePaths] rejects as a relative path. [entryName] is
     * untrusted. An empty name (or ".") resolves to the root itself. Returns the
     * absolute, normalized target.
     */
    fun safeResolve(destination: Path, entryName: String, maxLength: Int = MAX_ENTRY): Path {
        val root = destination.toAbsolutePath().normalize()
        var name = entryName
        // Repeated so "././a/" reduces to "a"; only a trailing slash is dropped, and any "./"
        // further inside is left to normalize().
        while (name.startsWith("./")) name = name.removePrefix("./")
        name = name.removeSuffix("/")
        // An empty name or "." resolves to the root itself.
        if (name.isEmpty() || name == ".") return root
        SafePaths.relativePathProblem(name, maxLength)?.let {
            throw UnsafeArchiveEntryException(entryName, it.message)
        }
        val target = root.resolve(name).normalize()
        // Path.startsWith compares whole name elements, so "/dest-other" is not inside "/dest".
        if (!target.startsWith(root)) {
            throw UnsafeArchiveEntryException(entryName, "outside the destination")
        }
        return target
    }

    /**
     * Extracts the sections of [zip] matching [prefixes] into [destination],
     * overwriting existing files.
     *
     * [maxTotalBytes] bounds the bytes written, not the bytes the central directory
     * *declares*: the declared size is whatever the archive author chose, so trusting
     * it would trust the very archive this method exists to distrust.
     *
     * @return the paths written, relative to [destination] (e.g. "options.txt").
     */
    fun extractPrefixed(
        zip: Path,
        destination: Path,
        prefixes: List<String>,
        maxTotalBytes: Long = Long.MAX_VALUE,
    ): List<String> {
        Files.createDirectories(destination)
        val written = mutableListOf<String>()
        var totalWritten = 0L

        ZipFile(zip.toFile()).use { file ->
            val entries = Collections.list(file.entries()).filter { !it.isDirectory }
            for (prefix in prefixes) {
                for (entry in entries) {
                    if (!entry.name.startsWith(prefix)) continue

                    // Skip the prefix itself and anything that names a directory.
                    val rel = entry.name.removePrefix(prefix)
                        .takeIf { it.isNotEmpty() && !it.endsWith("/") } ?: continue
                    // Relative paths here are limited to 255 characters rather than the default.
                    val target = safeResolve(destination, rel, 255)
                    createParentInside(destination, target, entry.name)
                    // Without a limit, the plain copy is enough. With a limit, bytes are counted
                    // as they are written.
                    if (maxTotalBytes == Long.MAX_VALUE) {
                        file.getInputStream(entry).use { input ->
                            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                        }
                    } else {
                        file.getInputStream(entry).use { input ->
                            Files.newOutputStream(target).use { out ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The total runs across all entries, not per file.
                                    totalWritten += read
                                    // Checked before the write, so the limit is never passed on
                                    // disk. With a limit of 100, chunks of 64 and 64 make 128 and
                                    // throw. The first 64 bytes stay written.
                                    if (totalWritten > maxTotalBytes) {
                                        throw ArchiveTooLargeException(maxTotalBytes)
                                    }
                                    out.write(buffer, 0, read)
                                }
                            }
                        }
                    }
                    written.add(rel)
                }
            }
        }
        return written
    }

    /**
     * Creates the entry's parent and refuses a parent that is really a link out of
     * the tree: a later entry creating `escape/pwned` through a symlink planted by an
     * earlier one would otherwise write outside the destination.
     */
    private fun createParentInside(destination: Path, target: Path, entryName: String) {
        // toRealPath needs an existing path, so the directories are created first.
        Files.createDirectories(target.parent)
        // Resolving the destination too means a destination reached through a link still compares
        // equal to itself.
        val root = destination.toRealPath()
        if (!target.parent.toRealPath().startsWith(root)) {
            throw UnsafeArchiveEntryException(entryName, "written through a link outside the destination")
        }
    }

    /**
     * Extracts every file of [zip] into [destination]. Plain files only.
     * [include] filters entries by their full path inside the zip. When [flatten] is
     * true only the file name is kept, so all files land in one directory.
     */
    fun extractZip(
        zip: Path,
        destination: Path,
        flatten: Boolean = false,
        include: (String) -> Boolean = { true },
    ): List<Path> {
        Files.createDirectories(destination)
        val written = mutableListOf<Path>()
        ZipFile(zip.toFile()).use { file ->
            for (entry in file.entries()) {
                if (entry.isDirectory || !include(entry.name)) continue

                // "a/b/c.txt" becomes "c.txt". Entries that share a file name overwrite each
                // other, and the last one wins.
                val name = if (flatten) entry.name.substringAfterLast('/') else entry.name
                val target = safeResolve(destination, name)
                createParentInside(destination, target, entry.name)
                file.getInputStream(entry).use { input ->
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                }
                written.add(target)
            }
        }
        return written
    }

    /** Returns the entry's content as text, or null when the archive has no such entry. */
    fun readZipEntry(zip: Path, name: String, maxBytes: Int = MAX_TEXT_ENTRY): String? =
        ZipFile(zip.toFile()).use { file -> readZipEntry(file, name, maxBytes) }

    /** The bounded read itself, on an already opened archive. */
    fun readZipEntry(zip: ZipFile, name: String, maxBytes: Int = MAX_TEXT_ENTRY): String? {
        val entry = zip.getEntry(name) ?: return null
        // An entry may declare a size it does not honor, so the buffer is bounded
        // rather than trusted: EOF within the bound is all that makes the result valid.
        if (entry.size > maxBytes) throw ZipEntryTooLargeException(name, maxBytes)
        // Reading one byte past the limit tells an entry of exactly maxBytes apart from a longer
        // one.
        val bytes = zip.getInputStream(entry).use { it.readNBytes(maxBytes + 1) }
        if (bytes.size > maxBytes) throw ZipEntryTooLargeException(name, maxBytes)
        // Decoded as UTF-8. Malformed sequences become replacement characters rather than failing.
        return bytes.decodeToString()
    }

    /**
     * Returns false when the archive has no entry [name]. Otherwise it replaces [target], which
     * must have a parent path.
     */
    fun copyZipEntry(zip: Path, name: String, target: Path): Boolean =
        ZipFile(zip.toFile()).use { file ->
            val entry = file.getEntry(name) ?: return false
            Files.createDirectories(target.parent)
            file.getInputStream(entry).use { input ->
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        }

    /**
     * Streams a gzipped tar into [destination], preserving structure, symlinks (kept
     * as symlinks) and the executable bit from the tar mode: entries with any
     * execute bit get execute set for everyone.
     *
     * A link is the one entry that names something other than the file being written,
     * so a link whose target would leave the tree is refused.
     */
    fun extractTarGz(archive: Path, destination: Path) {
        Files.createDirectories(destination)
        Files.newInputStream(archive).buffered().use { raw ->
            TarArchiveInputStream(GzipCompressorInputStream(raw)).use { tar ->
                var entry = tar.nextEntry
                while (entry != null) {
                    // Every entry, links included, is confined before its kind is looked at.
                    val target = safeResolve(destination, entry.name)
                    when {
                        entry.isDirectory -> {
                            createParentInside(destination, target, entry.name)
                            Files.createDirectories(target)
                        }
                        entry.isSymbolicLink -> {
                            createParentInside(destination, target, entry.name)
                            val link = entry.linkName
                            // The path the OS resolves is relative to the *link's* own
                            // directory, so that is what must stay inside the tree.
                            val resolved = target.parent.resolve(link).normalize()
                            if (!resolved.startsWith(destination.toAbsolutePath().normalize())) {
                                throw UnsafeArchiveEntryException(entry.name, "symbolic link to $link outside the destination")
                            }
                            // createSymbolicLink fails on an existing file, so any earlier entry
                            // at this path is removed first.
                            Files.deleteIfExists(target)
                            // The link keeps its original text, so a relative link stays relative.
                            Files.createSymbolicLink(target, Path.of(link))
                        }
                        else -> {
                            createParentInside(destination, target, entry.name)
                            // The tar stream ends at the current entry's boundary, so this copies
                            // one entry only and must not close the stream.
                            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                            // 0b001_001_001 is octal 0111, the owner, group and other execute
                            // bits. Mode 0755 matches and 0644 does not.
                            if ((entry.mode and 0b001_001_001) != 0) {
                                target.toFile().setExecutable(true, false)
                            }
                        }
                    }
                    entry = tar.nextEntry
                }
            }
        }
    }
}
