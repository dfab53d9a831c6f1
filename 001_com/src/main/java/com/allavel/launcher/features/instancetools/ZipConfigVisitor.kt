package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.SafePaths
import kotlin.jvm.internal.Ref
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

// Collecte les fichiers réguliers de la config avec leur chemin relatif. Les liens
// sont ignorés, les chemins non sûrs écartés. Garde-fous anti-OOM : poids total
// (64 Mio) ET nombre d'entrées (20 000).
internal class ZipConfigVisitor(
    private val config: Path,
    private val total: Ref.LongRef,
    private val files: ArrayList<Pair<Path, String>>,
    private val templates: InstanceTemplates,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = when {
        // The root is tested first, so the walk always enters `config` even when it is itself a
        // link.
        dir == config -> FileVisitResult.CONTINUE
        // Linked directories are skipped whole, keeping the walk inside the config tree.
        attrs.isSymbolicLink || FileLinks.isLink(dir) -> FileVisitResult.SKIP_SUBTREE
        else -> FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile && !attrs.isSymbolicLink) {
            // Relative paths always use "/" as separator whatever the platform, e.g. "sub/a.json".
            val rel = config.relativize(file).joinToString("/") { it.toString() }
            if (SafePaths.isSafeRelativePath(rel)) {
                total.element += attrs.size()
                files += file to rel
                // The size is added before the check, so the file that crosses 67108864 bytes (64
                // MiB) or the 20,001st entry triggers the throw.
                if (total.element > 67108864L ||
                    files.size > 20000
                ) {
                    throw templates.configTooLarge()
                }
            }
        }
        return FileVisitResult.CONTINUE
    }
}
