/*
 * Builds a StorageReport by measuring every StorageCategory through StorageLayout.locations and
 * then each instance folder on its own. Each category's bytes and regular-file count are the sums
 * of measure over its paths. Instance folders are measured a second time after the INSTANCES
 * category, so that phase repeats work already done. Progress is reported before each unit, with
 * one final call after all units.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.instances.Instance
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object StorageScanner {

    /**
     * Mede todos os caminhos de cada categoria e, depois, cada instância.
     *
     * @param onProgress chamado como `(concluído, total, categoria atual)`;
     * a fase por instância usa [StorageCategory.INSTANCES] e a chamada final
     * (concluído == total) passa `null`.
     */
    fun scan(
        layout: StorageLayout,
        instances: List<Instance>,
        now: Long = System.currentTimeMillis(),
        onProgress: (done: Int, total: Int, currentCategory: StorageCategory?) -> Unit = { _, _, _ -> },
    ): StorageReport {
        val categories = StorageCategory.entries
        // With the 14 categories of the exhaustive when in StorageLayout and 3 instances, total is
        // 17.
        val total = categories.size + instances.size
        var done = 0

        val categoryUsage = categories.map { category ->
            onProgress(done, total, category)
            var bytes = 0L
            var files = 0
            for (path in layout.locations(category)) {
                val (b, f) = measure(path)
                bytes += b
                files += f
            }
            done++
            CategoryUsage(category, bytes, files)
        }

        val instanceUsage = instances.map { instance ->
            onProgress(done, total, StorageCategory.INSTANCES)
            // Incremented before measuring, unlike the category loop, so instances report done as
            // 14, 15, 16, then the final call reports (17, 17, null).
            done++
            val (bytes, _) = measure(layout.paths.instanceDir(instance.id))
            InstanceUsage(instance.id, instance.name, bytes)
        }.sortedByDescending { it.bytes }

        onProgress(total, total, null)
        return StorageReport(layout.paths.root, categoryUsage, instanceUsage, now)
    }

    /** Mede um arquivo ou uma árvore de diretórios; ausente vira (0, 0). */
    fun measure(path: Path): Pair<Long, Int> {
        // Without following links, a dangling symlink still counts as existing, and the walk then
        // visits it without counting it.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return 0L to 0
        var bytes = 0L
        var files = 0
        // Any exception escaping the walk is discarded, and the totals gathered up to that point
        // are returned.
        runCatching {
            Files.walkFileTree(
                path,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // Only regular files add bytes and count; the walk does not follow links,
                        // so symlinks and special files add nothing.
                        if (attrs.isRegularFile) {
                            bytes += attrs.size()
                            files += 1
                        }
                        return FileVisitResult.CONTINUE
                    }

                    // An unreadable entry is skipped instead of ending the whole walk.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        }
        return bytes to files
    }
}
