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
import kotlin.io.use
import kotlin.text.Charsets
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

/** Validates module packages from zips or folders and installs them. */
object PackageValidator {

    const val MAX_COMPRESSED = 10L * 1024 * 1024
    const val MAX_UNCOMPRESSED = 25L * 1024 * 1024
    const val MAX_ENTRIES = 500

    class ValidatedPackage(val manifest: ModuleManifest, val files: Map<String, ByteArray>)

    fun validateZip(bytes: ByteArray, expectedId: String? = null): ValidatedPackage {
        if (bytes.size > MAX_COMPRESSED) throw InvalidModuleException("The package is larger than 10 MiB")
        if (bytes.size < 4 || bytes[0] != 0x50.toByte() || bytes[1] != 0x4B.toByte()) {
            throw InvalidModuleException("The package is not a zip file")
        }
        val files = linkedMapOf<String, ByteArray>()
        try {
            ZipFile.builder().setSeekableByteChannel(SeekableInMemoryByteChannel(bytes)).get().use { zip ->
                val entries = Collections.list(zip.entries)
                if (entries.size > MAX_ENTRIES) throw InvalidModuleException("The package has more than $MAX_ENTRIES entries")
                val seen = HashSet<String>()
                var uncompressed = 0L
                for (entry in entries) {
                    checkEntry(entry, seen)
                    if (entry.isDirectory) continue
                    // The declared size rejects an oversized entry before any inflating.
                    if (entry.size > MAX_UNCOMPRESSED) throw zipTooLarge()
                    // Read with a cap so a lying size header cannot inflate past the limit.
                    val content = zip.getInputStream(entry).use { readLimited(it, MAX_UNCOMPRESSED - uncompressed + 1) }
                    uncompressed += content.size
                    // The read cap is one byte over the remaining budget, so an entry that just
                    // overflows it is read and then rejected here. With 24 MiB already read, a 1
                    // MiB + 1 byte entry passes readLimited and fails this check.
                    if (uncompressed > MAX_UNCOMPRESSED) throw zipTooLarge()
                    files[entry.name] = content
                }
            }
        } catch (e: InvalidModuleException) {
            // This is rethrown unchanged so size and path errors are not reported as a corrupt
            // zip.
            throw e
        } catch (e: Exception) {
            throw InvalidModuleException("The zip file is corrupt: ${e.message}")
        }
        return finish(files, expectedId)
    }

    private fun checkEntry(entry: ZipArchiveEntry, seen: HashSet<String>) {
        val raw = entry.rawName?.let { String(it, Charsets.UTF_8) } ?: entry.name
        // The stored name bytes, read as UTF-8, must equal the decoded name, so the path checked
        // below is the one later written to disk.
        if (raw != entry.name) throw unsafePath(raw)
        val path = if (entry.isDirectory) entry.name.removeSuffix("/") else entry.name
        if (!SafePaths.isSafeRelativePath(path)) throw unsafePath(entry.name)
        if (entry.isUnixSymlink) throw InvalidModuleException("Symbolic links are not allowed in packages: \"${entry.name}\"")
        if (entry.method != ZipArchiveEntry.STORED && entry.method != ZipArchiveEntry.DEFLATED) {
            throw InvalidModuleException("Unsupported compression method in \"${entry.name}\"")
        }
        // Paths are compared lowercase, so two entries that differ only in case cannot overwrite
        // each other on a case-insensitive file system.
        if (!seen.add(path.lowercase())) throw InvalidModuleException("Duplicate path in the package: \"${entry.name}\"")
    }

    /** Reads at most [limit] bytes — [InvalidModuleException] if the stream is longer. */
    private fun readLimited(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            total += n
            if (total > limit) throw zipTooLarge()
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    fun validateFolder(dir: Path): ValidatedPackage {
        if (!Files.isDirectory(dir)) throw InvalidModuleException("The selected path is not a folder")
        val root = dir.toRealPath()
        val files = linkedMapOf<String, ByteArray>()
        val seen = HashSet<String>()
        var entries = 0
        var uncompressed = 0L
        Files.walk(root).use { walk ->
            for (path in walk) {
                if (path == root) continue
                // Parts are joined with "/" so keys match zip entry names and module.json is found
                // on every platform.
                val rel = root.relativize(path).joinToString("/")
                entries++
                if (entries > MAX_ENTRIES) throw InvalidModuleException("The folder has more than $MAX_ENTRIES entries")
                // This is checked before the type test. The walk does not follow links, so a
                // linked folder is never entered.
                if (Files.isSymbolicLink(path)) throw InvalidModuleException("Symbolic links are not allowed: \"$rel\"")
                if (!SafePaths.isSafeRelativePath(rel)) throw InvalidModuleException("Unsafe path in the folder: \"$rel\"")
                if (!seen.add(rel.lowercase())) throw InvalidModuleException("Duplicate path: \"$rel\"")
                when {
                    Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) -> {}
                    Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) -> {
                        // Sizes are added up before reading, so a file that would pass the limit
                        // is never loaded.
                        uncompressed += Files.size(path)
                        if (uncompressed > MAX_UNCOMPRESSED) {
                            throw InvalidModuleException("The folder contains more than 25 MiB")
                        }
                        files[rel] = Files.readAllBytes(path)
                    }
                    else -> throw InvalidModuleException("Only regular files and folders are allowed: \"$rel\"")
                }
            }
        }
        return finish(files, null)
    }

    private fun finish(files: Map<String, ByteArray>, expectedId: String?): ValidatedPackage {
        val manifestBytes = files["module.json"]
            ?: throw InvalidModuleException("module.json is missing from the package root")
        val manifest = ManifestValidator.parse(manifestBytes) { files[it]?.size?.toLong() }
        if (expectedId != null && manifest.id != expectedId) {
            throw InvalidModuleException("module.json id \"${manifest.id}\" does not match \"$expectedId\"")
        }
        manifest.icon?.let { icon ->
            if (!isImage(files.getValue(icon))) {
                throw InvalidModuleException("The icon \"$icon\" is not a PNG, JPEG or WebP image")
            }
        }
        return ValidatedPackage(manifest, files)
    }

    /** Magic-byte check for PNG, JPEG and WebP. */
    fun isImage(data: ByteArray): Boolean =
        data.isImageAt(0, 0x89, 0x50, 0x4E, 0x47) ||               // PNG
            data.isImageAt(0, 0xFF, 0xD8, 0xFF) ||                   // JPEG
            (data.isImageAt(0, 0x52, 0x49, 0x46, 0x46) &&          // WebP: "RIFF" ...
                data.isImageAt(8, 0x57, 0x45, 0x42, 0x50))           //        ... "WEBP"

    /** Writes a validated package to [target] through a staging dir and an atomic move. */
    fun install(pkg: ValidatedPackage, target: Path) {
        val parent = target.parent
        Files.createDirectories(parent)
        // The staging folder sits beside the target so the final move stays on one file system, as
        // ATOMIC_MOVE requires.
        val staging = Files.createTempDirectory(parent, ".staging-")
        try {
            val root = staging.toAbsolutePath().normalize()
            for ((path, data) in pkg.files) {
                val out = root.resolve(path).normalize()
                // Containment is checked again after normalizing, so no package path can write
                // outside the staging folder.
                if (!out.startsWith(root)) throw InvalidModuleException("Blocked package path outside the module folder: $path")
                Files.createDirectories(out.parent)
                Files.write(out, data)
            }
            // Any existing module folder is removed first, because the move is not asked to
            // replace it.
            if (Files.exists(target)) FileTrees.deleteRecursively(target)
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // On any failure the staging folder is removed and the original exception is rethrown.
            FileTrees.deleteRecursively(staging)
            throw e
        }
    }

    /**
     * Data shorter than the offset plus the magic gives false instead of an index error.
     */
    private fun ByteArray.isImageAt(offset: Int, vararg magic: Int): Boolean =
        size >= offset + magic.size && magic.indices.all { this[offset + it] == magic[it].toByte() }

    private fun unsafePath(name: String) =
        InvalidModuleException("Unsafe path in the package: \"${name.take(120)}\"")

    private fun zipTooLarge() =
        InvalidModuleException("The package expands to more than 25 MiB")
}
