package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.zip.ZipEntry

import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

/**
 * Validates a `.zip` package or a folder and installs it atomically.
 * Every limit is enforced on metadata and streamed reads: an entry that declares a size
 * above the limit is refused without being decompressed. Entries are read through a
 * bounded copy loop, so checking declared size and actual read size keeps the limit real
 * even when an archive lies about metadata.
 */
object PackageValidator {
    const val MAX_COMPRESSED = 10L * 1024 * 1024
    const val MAX_UNCOMPRESSED = 25L * 1024 * 1024
    const val MAX_ENTRIES = 500

    /** A package held in memory, ready to install or publish. */
    class ValidatedPackage(val manifest: ModuleManifest, val files: Map<String, ByteArray>)

    /**
     * Validates [bytes] as a zip. When [expectedId] is given the manifest id has to match it.
     * Returns the in-memory package or throws [InvalidModuleException].
     */
    fun validateZip(bytes: ByteArray, expectedId: String? = null): ValidatedPackage {
        if (bytes.size > MAX_COMPRESSED) {
            throw InvalidModuleException("The package is larger than 10 MiB")
        }
        /**
         * Only the "PK" signature is checked here. Anything more is left to the zip parser.
         */
        if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            throw InvalidModuleException("The package is not a zip file")
        }
        val files = LinkedHashMap<String, ByteArray>()
        val seen = HashSet<String>()
        var total = 0L
        try {
            ZipFile.builder()
                .setSeekableByteChannel(SeekableInMemoryByteChannel(bytes))
                .get()
                .use { zip ->
                    val entries = Collections.list(zip.entries)
                    if (entries.size > MAX_ENTRIES) {
                        throw InvalidModuleException("The package has more than 500 entries")
                    }
                    for (entry in entries) {
                        checkEntry(entry, seen)
                        if (entry.isDirectory) continue
                        // A size the archive does not declare (-1) passes here. The streamed limit
                        // below still caps it.
                        if (entry.size > MAX_UNCOMPRESSED) {
                            throw InvalidModuleException("The package expands to more than 25 MiB")
                        }
                        // The extra byte lets a read that runs even one byte past the 25 MiB
                        // budget be seen. With 10 bytes of budget left, the limit is 11: an
                        // 11-byte entry fails the total check below, and a 12-byte entry fails
                        // inside readLimited.
                        val remaining = MAX_UNCOMPRESSED - total + 1
                        val data = zip.getInputStream(entry).use { input -> input.readLimited(remaining) }
                        total += data.size
                        if (total > MAX_UNCOMPRESSED) {
                            throw InvalidModuleException("The package expands to more than 25 MiB")
                        }
                        files[entry.name] = data
                    }
                }
        } catch (ex: InvalidModuleException) {
            throw ex
        } catch (ex: Exception) {
            throw InvalidModuleException("The zip file is corrupt: ${ex.message}")
        }
        return finish(files, expectedId)
    }

    /** Checks one entry's name, link-ness, compression method and uniqueness. */
    private fun checkEntry(entry: ZipArchiveEntry, seen: HashSet<String>) {
        // Without raw name bytes the entry name is used, and this check passes.
        val rawName = entry.rawName?.toString(Charsets.UTF_8) ?: entry.name
        // The raw name bytes must decode as UTF-8 to exactly the entry name.
        if (rawName != entry.name) {
            throw InvalidModuleException("Unsafe path in the package: \"${rawName.take(120)}\"")
        }
        // Directory names end in "/". Stripping it makes "a/" and a file "a" compare equal in the
        // path check and the duplicate check.
        val normalized = if (entry.isDirectory) entry.name.removeSuffix("/") else entry.name
        if (!SafePaths.isSafeRelativePath(normalized)) {
            throw InvalidModuleException("Unsafe path in the package: \"${entry.name.take(120)}\"")
        }
        if (entry.isUnixSymlink) {
            throw InvalidModuleException("Symbolic links are not allowed in packages: \"${entry.name}\"")
        }
        // Only stored and deflate are accepted.
        if (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED) {
            throw InvalidModuleException("Unsupported compression method in \"${entry.name}\"")
        }
        // Names that differ only in case count as duplicates, so two entries cannot end up as the
        // same file on a case-insensitive file system.
        if (!seen.add(normalized.lowercase())) {
            throw InvalidModuleException("Duplicate path in the package: \"${entry.name}\"")
        }
    }

    /** Reads at most [limit] bytes; anything more is a decompression bomb. */
    private fun InputStream.readLimited(limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var read = 0L
        while (true) {
            val n = this.read(buffer)
            if (n < 0) break
            read += n
            // Checked after each read, so at most one 64 KiB buffer beyond the limit is held
            // before throwing.
            if (read > limit) {
                throw InvalidModuleException("The package expands to more than 25 MiB")
            }
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /** Validates a folder; symlinks and special files are rejected too. */
    fun validateFolder(dir: Path): ValidatedPackage {
        if (!dir.isDirectory()) throw InvalidModuleException("The selected path is not a folder")
        // Links in the chosen folder's own path are resolved. Files.walk does not follow links
        // below it, so those are caught as symbolic links.
        val root = dir.toRealPath()
        val files = LinkedHashMap<String, ByteArray>()
        val seen = HashSet<String>()
        var count = 0
        var total = 0L
        Files.walk(root).use { walk ->
            walk.forEach { path ->
                if (path == root) return@forEach
                // Joined with "/" so keys match zip entry names on every platform.
                val relative = root.relativize(path).joinToString("/")
                count++
                if (count > MAX_ENTRIES) {
                    throw InvalidModuleException("The folder has more than 500 entries")
                }
                if (path.isSymbolicLink()) {
                    throw InvalidModuleException("Symbolic links are not allowed: \"$relative\"")
                }
                if (!SafePaths.isSafeRelativePath(relative)) {
                    throw InvalidModuleException("Unsafe path in the folder: \"$relative\"")
                }
                if (!seen.add(relative.lowercase())) {
                    throw InvalidModuleException("Duplicate path: \"$relative\"")
                }
                // Folders count toward the entry limit and the duplicate check, but are not
                // stored.
                if (path.isDirectory(LinkOption.NOFOLLOW_LINKS)) return@forEach
                if (!path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                    throw InvalidModuleException("Only regular files and folders are allowed: \"$relative\"")
                }
                total += Files.size(path)
                if (total > MAX_UNCOMPRESSED) {
                    throw InvalidModuleException("The folder contains more than 25 MiB")
                }
                files[relative] = Files.readAllBytes(path)
            }
        }
        return finish(files, expectedId = null)
    }

    /** Parses the manifest, cross-checks the id, and verifies declared icons are images. */
    private fun finish(files: Map<String, ByteArray>, expectedId: String?): ValidatedPackage {
        val manifestBytes = files["module.json"]
            ?: throw InvalidModuleException("module.json is missing from the package root")
        // The lookup gives a file's size, or null when the path is not in the package.
        val manifest = ManifestValidator.parse(manifestBytes) { path -> files[path]?.size?.toLong() }
        if (expectedId != null && manifest.id != expectedId) {
            throw InvalidModuleException(
                "module.json id \"${manifest.id}\" does not match \"$expectedId\"",
            )
        }
        for (iconPath in listOfNotNull(manifest.icon)) {
            if (!isImage(files.getValue(iconPath))) {
                throw InvalidModuleException("The icon \"$iconPath\" is not a PNG, JPEG or WebP image")
            }
        }
        return ValidatedPackage(manifest, files)
    }

    /** Magic-byte check for the formats allowed in the package (no bitmap decoding). */
    fun isImage(data: ByteArray): Boolean {
        // Data too short for the pattern does not match.
        fun at(index: Int, vararg bytes: Int): Boolean =
            data.size >= index + bytes.size && bytes.indices.all { i -> data[index + i] == bytes[i].toByte() }
        val png = at(0, 0x89, 'P'.code, 'N'.code, 'G'.code)
        val jpeg = at(0, 0xFF, 0xD8, 0xFF)
        // Bytes 4-7 hold the RIFF chunk size and are not checked.
        val webp = at(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && at(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code)
        return png || jpeg || webp
    }

    /**
     * Writes the package atomically: files land in a temporary sibling folder and only
     * the completed tree is renamed into place. A later crash leaves no half-finished
     * module behind. Replaces an existing version at [target].
     */
    fun install(pkg: ValidatedPackage, target: Path) {
        val parent = target.parent
        Files.createDirectories(parent)
        // The staging folder shares the target's parent, so the final move is a rename within one
        // file store, which ATOMIC_MOVE requires.
        val staging = Files.createTempDirectory(parent, ".staging-")
        try {
            val root = staging.toAbsolutePath().normalize()
            for ((relative, data) in pkg.files) {
                // Paths are checked again against the staging root before writing, even though
                // validation already accepted them.
                val output = root.resolve(relative).normalize()
                if (!output.startsWith(root)) {
                    throw InvalidModuleException("Blocked package path outside the module folder: $relative")
                }
                Files.createDirectories(output.parent)
                Files.write(output, data)
            }
            // The move does not replace an existing folder, so the old version is removed first.
            if (Files.exists(target)) {
                FileTrees.deleteRecursively(target)
            }
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (ex: Exception) {
            // Staging is removed on any failure, including a failed move, and the original error
            // is rethrown.
            FileTrees.deleteRecursively(staging)
            throw ex
        }
    }
}
