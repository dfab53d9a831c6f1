package com.allavel.launcher.features.storage

import com.allavel.launcher.instances.Instance
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * Recursive measurement of the storage layout, per category and per instance. Symlinks are
 * never followed.
 */
object StorageScanner {

    /**
     * @param onProgress coarse `(done, total, category)` ticks — one per category directory plus
     * one per instance, and a final `(total, total, null)`.
     */
    fun scan(
        layout: StorageLayout,
        instances: List<Instance>,
        now: Long = System.currentTimeMillis(),
        onProgress: (done: Int, total: Int, current: StorageCategory?) -> Unit = { _, _, _ -> },
    ): StorageReport {
        // One tick per category and per instance, so done reaches total exactly at the final call.
        val total = StorageCategory.entries.size + instances.size
        var done = 0
        val categories = StorageCategory.entries.map { category ->
            onProgress(done, total, category)
            val (bytes, files) = layout.locations(category).fold(0L to 0) { acc, path ->
                val (b, f) = measure(path)
                (acc.first + b) to (acc.second + f)
            }
            // Counted after measuring, so the first tick reports (0, total, category).
            done++
            CategoryUsage(category, bytes, files)
        }
        val perInstance = instances
            .map { instance ->
                onProgress(done, total, StorageCategory.INSTANCES)
                done++
                InstanceUsage(
                    instanceId = instance.id,
                    name = instance.name,
                    bytes = measure(layout.paths.instanceDir(instance.id)).first,
                )
            }
            .sortedByDescending { it.bytes }
        onProgress(total, total, null)
        return StorageReport(
            root = layout.paths.root,
            categories = categories,
            instances = perInstance,
            scannedAtMillis = now,
        )
    }

    /**
     * `(totalBytes, fileCount)` under [path]; 0 for a missing path. Errors during the walk are
     * swallowed and whatever was counted so far is returned.
     */
    fun measure(path: Path): Pair<Long, Int> {
        // A symlink counts as present but is never followed; the walk then sees only the link,
        // which is not a regular file.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return 0L to 0
        // Counters live outside the walk, so totals gathered before an aborting error are still
        // returned.
        val bytes = Ref.LongRef()
        val files = Ref.IntRef()
        runCatching {
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile) {
                        bytes.element += attrs.size()
                        files.element++
                    }
                    return FileVisitResult.CONTINUE
                }

                // An unreadable entry is skipped instead of ending the walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            })
        }
        return bytes.element to files.element
    }
}
