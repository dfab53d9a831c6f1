package com.allavel.launcher.features.sharedfolders

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Folders shared between instances: a game folder of one kind is replaced by a link to `<sharedRoot>/<name>/<kind>`.
 * [share] and [unshare] refuse to run while the beta is off or the instance is running.
 *
 * [share] leaves an instance that already shares the same name alone. Otherwise it moves every file into the shared
 * folder, renaming clashes and trashing byte-identical duplicates, and links only after that. If the migration
 * fails, the moves are rolled back and the game folder is re-created if it is missing.
 */
class SharedFolders(
    private val sharedRoot: Path,
    private val gameDir: (instanceId: String) -> Path,
    private val trash: Trash,
    private val isEnabled: () -> Boolean = { true },
    private val isRunning: (instanceId: String) -> Boolean = { false },
) {
    /** The shared names on disk, sorted, symlinks and invalid names excluded. */
    fun names(): List<String> {
        if (!Files.isDirectory(sharedRoot)) return emptyList()
        // use closes the directory stream. Names are validated after listing, so dot-prefixed
        // directories never show up.
        return Files.list(sharedRoot).use { stream ->
            stream.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(it) }
                .map { it.name }
                .toList()
        }.filter { isValidName(it) }.sorted()
    }

    fun folder(name: String, kind: SharedKind): Path {
        // Validating before resolving keeps the result inside sharedRoot.
        if (!isValidName(name)) throw UserFacingException(UiText.of(SharedStrings.badName, name))
        return sharedRoot.resolve(name).resolve(kind.folder)
    }

    fun state(instanceId: String, kind: SharedKind): FolderState {
        val local = gameDir(instanceId).resolve(kind.folder)
        if (!FileLinks.isLink(local)) return FolderState.Local
        val target = FileLinks.target(local)
        // Only a link to exactly <sharedRoot>/<name>/<kind> is ours; any other target counts as linked elsewhere,
        // so that [unshare] never copies a foreign folder into the game.
        val real = runCatching { sharedRoot.toRealPath() }.getOrNull()
        if (target != null && real != null) {
            val owning = target.parent
            // The link target is compared with the real path of sharedRoot, so a link written
            // through another path to the same place is still recognised.
            val ours = owning != null && owning.parent == real && target.name == kind.folder
            if (ours) return FolderState.Shared(owning.name)
        }
        // The target may be null here when the link cannot be read.
        return FolderState.LinkedElsewhere(target)
    }

    fun states(instanceId: String): Map<SharedKind, FolderState> = SharedKind.entries.associateWith { state(instanceId, it) }

    @Suppress("ThrowsCount") // each distinct failure wants its own translated message
    fun share(instanceId: String, kind: SharedKind, name: String): ShareResult {
        check(instanceId)
        val target = folder(name, kind)
        val local = gameDir(instanceId).resolve(kind.folder)
        when (val s = state(instanceId, kind)) {
            // Already shared under this name: nothing to do.
            is FolderState.Shared -> {
                // Sharing again under the same name reports zero moves instead of failing.
                return if (s.name == name) {
                    ShareResult(0, emptyList(), 0)
                } else {
                    throw UserFacingException(UiText.of(SharedStrings.alreadyShared, s.name))
                }
            }

            is FolderState.LinkedElsewhere -> {
                throw UserFacingException(UiText.of(SharedStrings.linkedElsewhere, local.toString()))
            }

            FolderState.Local -> {}
        }
        // The shared folder must exist before anything is moved into it or linked to it.
        Files.createDirectories(target)
        // Migration, every file is moved before anything is linked.
        val moved = ArrayList<Pair<Path, Path>>()
        val renamed = ArrayList<Pair<String, String>>()
        var duplicates = 0
        try {
            if (Files.isDirectory(local, LinkOption.NOFOLLOW_LINKS)) {
                // Children are handled in name order, so the renames come out the same on every
                // run.
                for (child in Files.list(local).use { it.toList() }.sortedBy { it.name }) {
                    var destination = target.resolve(child.name)
                    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                        // A byte-identical file is already in the shared folder: trash the local one instead of
                        // storing a second copy under a new name, and count it in the report.
                        if (sameFile(child, destination)) {
                            trash.move(child, "shared", "$instanceId-${child.name}")
                            duplicates++
                            continue
                        }
                        // A different file with the same name is kept under a name suffixed with the instance id.
                        destination = uniqueName(target, child.name, instanceId)
                        renamed += child.name to destination.name
                    }
                    FileTrees.move(child, destination)
                    moved += child to destination
                }
                // This fails if anything is still inside, and the catch below then undoes the
                // moves.
                Files.delete(local) // now empty
            } else if (Files.exists(local, LinkOption.NOFOLLOW_LINKS)) {
                throw UserFacingException(UiText.of(SharedStrings.notAFolder, local.toString()))
            }
            FileLinks.createDirectoryLink(local, target)
        } catch (e: Throwable) {
            // Undo: the game folder is re-created if it is missing and the moved files go back.
            runCatching {
                // The game folder was deleted after the moves, so it has to exist again before
                // files can go back into it.
                if (!Files.exists(local, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(local)
                // Reversing the order restores the last move first. runCatching keeps a rollback
                // failure from hiding the original exception.
                moved.asReversed().forEach { (origin, copy) -> FileTrees.move(copy, origin) }
            }
            throw e
        }
        return ShareResult(moved.size, renamed, duplicates)
    }

    /** Removes the link and copies the shared contents back (the instance gets its own copy). Returns the file count. */
    fun unshare(instanceId: String, kind: SharedKind): Int {
        check(instanceId)
        val local = gameDir(instanceId).resolve(kind.folder)
        val s = state(instanceId, kind)
        if (s !is FolderState.Shared) throw UserFacingException(UiText.of(SharedStrings.notShared))
        val shared = folder(s.name, kind)
        // The contents are copied into a staging folder next to the link first; only then is the link replaced.
        val staging = local.resolveSibling(".${kind.folder}.unsharing")
        // This clears a staging folder left behind by an earlier attempt, so the copy starts from
        // an empty folder.
        FileTrees.deleteRecursively(staging)
        try {
            FileTrees.copyRecursively(shared, staging)
            // The link is removed only after the full copy succeeded. Until then the instance
            // still sees the shared folder.
            FileLinks.removeLink(local)
            Files.move(staging, local)
        } catch (e: Throwable) {
            // A half-copied staging folder is not left behind.
            runCatching { FileTrees.deleteRecursively(staging) }
            throw e
        }
        return FileTrees.listFiles(local).size
    }

    private fun check(instanceId: String) {
        // When both checks fail, the disabled beta is reported first.
        if (!isEnabled()) throw UserFacingException(UiText.of(SharedStrings.betaOff))
        if (isRunning(instanceId)) throw UserFacingException(UiText.of(SharedStrings.stopGame))
    }

    /** "Same" means byte-identical. Size first (the cheap reject), then SHA-1 digests. */
    private fun sameFile(a: Path, b: Path): Boolean = Files.isRegularFile(a, LinkOption.NOFOLLOW_LINKS) &&
        Files.isRegularFile(b, LinkOption.NOFOLLOW_LINKS) &&
        Files.size(a) == Files.size(b) &&
        Hashing.hashFile(a, "SHA-1") == Hashing.hashFile(b, "SHA-1")

    companion object {
        /**
         * The gate for every name used here, `names()` included: 1 to 64 characters, no leading dot, no surrounding
         * whitespace and a safe file name, so that a name like "." cannot resolve to another directory.
         */
        fun isValidName(name: String): Boolean = name.length in 1..64 && !name.startsWith(".") &&
            name == name.trim() && SafePaths.isSafeFileName(name)

        /** "name (<id>).ext", or "name (<id> 2).ext" when even that is taken. The extension is kept only for files. */
        fun uniqueName(dir: Path, name: String, instanceId: String): Path {
            // The extension split applies only when the entry already in dir under this name is a
            // regular file, and a dot at index 0 never counts. "config.txt" for instance "a1"
            // gives "config (a1).txt", and "saves" gives "saves (a1)".
            val dot = name.lastIndexOf('.').takeIf { it > 0 && Files.isRegularFile(dir.resolve(name), LinkOption.NOFOLLOW_LINKS) }
                ?: name.length
            val base = name.substring(0, dot)
            val extension = name.substring(dot)
            var n = 1
            while (true) {
                // The first candidate carries no counter. The next ones are "config (a1 2).txt",
                // then "config (a1 3).txt", and so on until a free name turns up.
                val candidate = dir.resolve("$base ($instanceId${if (n == 1) "" else " $n"})$extension")
                if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate
                n++
            }
        }

        /** The instance wired to the app's services. */
        fun of(services: AppServices): SharedFolders = services.feature(SharedFolders::class) {
            SharedFolders(
                sharedRoot = services.paths.shared,
                gameDir = services.instances::gameDir,
                trash = services.trash,
                isEnabled = { services.settings.current.isEnabled(BetaFeature.SHARED_FOLDERS) },
                isRunning = { it in services.launcher.running.value },
            )
        }
    }
}
