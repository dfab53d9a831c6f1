package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.instances.Instance

import java.nio.file.Files
import java.nio.file.Path

/** One export run: resolves hashes, verifies URLs, writes the pack. */
internal class ExportTask(
    private val selected: Collection<String>,
    private val exporter: MrpackExporter,
    private val instance: Instance,
    private val meta: PackMeta,
    private val out: Path,
    private val gameDir: Path,
) {

    suspend fun run(): ExportResult {
        // Duplicate and unsafe relative paths are dropped. Sorting keeps the order of files and
        // overrides stable between runs.
        val paths = selected.distinct().filter(SafePaths::isSafeRelativePath).sorted()
        val localFiles = paths
            .map { it to gameDir.resolve(it) }
            .filter { (_, file) -> Files.isRegularFile(file) }

        // Only files under the referable dirs are looked up remotely;
        // everything else ships as an override.
        val referable = localFiles.filter { (rel, _) ->
            // Disabled files are never referenced by hash.
            MrpackExporter.REFERABLE_DIRS.any { rel.startsWith(it) } && !rel.endsWith(".disabled")
        }
        // Two paths with identical bytes share a SHA-1, so both resolve to the same remote hit.
        val sha1sByPath = referable.associate { (rel, file) -> rel to Hashing.hashFile(file, "SHA-1") }
        // With nothing referable, the remote call is skipped entirely.
        val remote = if (sha1sByPath.isEmpty()) emptyMap() else exporter.lookup.lookup(sha1sByPath.values)

        val files = mutableListOf<MrpackFile>()
        val overrides = mutableListOf<Pair<String, Path>>()
        val secretsLeftOut = mutableListOf<String>()
        for ((rel, file) in localFiles) {
            // Reference the file by its hash only when the remote SHA-512
            // matches the bytes on disk and the download URL is allowed.
            val hit = sha1sByPath[rel]?.let(remote::get)
            // SHA-512 is computed only for remote hits, so other files are read just once.
            val actualSha512 = if (hit != null) Hashing.hashFile(file, "SHA-512") else null
            if (hit != null && hit.sha512.equals(actualSha512, ignoreCase = true) &&
                Mrpack.isAllowedUrl(hit.url)
            ) {
                files += MrpackFile(
                    path = rel,
                    hashes = mapOf(
                        "sha1" to hit.sha1.lowercase(),
                        "sha512" to hit.sha512.lowercase(),
                    ),
                    env = hit.env,
                    downloads = listOf(hit.url),
                    fileSize = Files.size(file),
                )
            } else if (InstanceFiles.isSecretPath(rel)) {
                // Secret-looking files without a verified reference are left
                // out of the pack and reported in the result.
                secretsLeftOut += rel
            } else {
                // Anything unverified and not secret-looking ships its bytes as an override,
                // including files outside the referable dirs.
                overrides += rel to file
            }
        }

        MrpackExporter.write(instance, meta, files, overrides, out)
        exporter.log.info(
            "Exported {} to {} ({} referenced, {} overrides, {} secret-looking left out)",
            instance.id, out, files.size, overrides.size, secretsLeftOut.size,
        )
        // The counts match the lists passed to write. Secret-looking paths are returned so they
        // can be reported.
        return ExportResult(out, files.size, overrides.size, secretsLeftOut)
    }
}
