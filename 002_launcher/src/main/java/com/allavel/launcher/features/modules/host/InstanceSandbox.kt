package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modules.runtime.HostError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/**
 * Instance sandbox — the path boundary for file operations inside an
 * instance directory. Every public method takes a single instance-relative
 * path, checks its syntax, and rejects it when it resolves outside [root]
 * (through `..`-free segments that cross a symlink leaving the instance).
 * Paths of existing files are returned as real paths.
 */
public class InstanceSandbox(
    root: Path,
    private val caseInsensitive: Boolean = Platform.current.os != OsFamily.LINUX,
) {
    /**
     * Normalized once so that lexical results and the startsWith checks below share one form.
     */
    public val root: Path = root.toAbsolutePath().normalize()

    /**
     * Validates the syntax of [path] and returns its segments resolved under
     * [root], without consulting the filesystem.
     */
    public fun lexical(path: String, argName: String = "path", allowRoot: Boolean = false): Path {
        val segments = checkSyntax(path, argName, allowRoot)
        // For example, "mods/a.jar" becomes root/mods/a.jar, and no segments (allowRoot with "")
        // yield root itself.
        return segments.fold(root) { acc, segment -> acc.resolve(segment) }
    }

    /** A path that must exist (reads/deletes). Returns its real path. */
    public fun existing(path: String, argName: String = "path", allowRoot: Boolean = false): Path {
        val lexical = lexical(path, argName, allowRoot)
        // realRoot creates root when it is missing, so a fresh instance resolves instead of
        // failing.
        val realRoot = realRoot()
        val real = try {
            // toRealPath follows every symlink, so the containment check below sees the final
            // target.
            lexical.toRealPath()
        } catch (noSuchFile: NoSuchFileException) {
            // Run the parent containment checks even on the not_found path: a
            // missing target can still sit under a symlinked parent dir that
            // escapes the instance, which this must report as an escape.
            checkParentsInside(lexical, realRoot, path)
            throw HostError("not_found", "\"$path\" does not exist in the instance", HostError.detailsOf("file" to path))
        } catch (e: IOException) {
            // Other I/O failures, such as permission denied, are reported as io errors rather than
            // escapes.
            throw HostError.io(e.message)
        }
        if (!inside(real, realRoot)) throw outside(path)
        return real
    }

    /**
     * A path to write (create/overwrite). If it already exists its real path
     * must stay inside; otherwise the nearest existing ancestor chain must
     * too — so creating `link/new.json` through a symlinked `link→/etc`
     * escapes and is rejected, while parents that do not exist yet are fine.
     */
    public fun forWrite(path: String): Path {
        val lexical = lexical(path)
        val realRoot = realRoot()
        // NOFOLLOW_LINKS makes a dangling symlink count as present, so it reaches the toRealPath
        // check.
        if (Files.exists(lexical, LinkOption.NOFOLLOW_LINKS)) {
            // A dangling symlink at the target has no real path — stat treats it
            // as absent, but the write would land on the link TARGET (outside).
            val real = try {
                lexical.toRealPath()
            } catch (e: IOException) {
                throw outside(path)
            }
            if (!inside(real, realRoot)) throw outside(path)
        }
        // This runs even when the target exists, so an escaping ancestor chain or leaf link is
        // still rejected.
        checkParentsInside(lexical, realRoot, path)
        // The lexical path is returned, not a real path, because the target may not exist yet.
        return lexical
    }

    /** True iff this resolved path is the instance metadata file. */
    public fun isMetadataFile(path: Path): Boolean {
        val abs = path.toAbsolutePath().normalize()
        val forms = listOf(
            // A path outside the instance relativizes to a leading `..` and
            // therefore never matches the metadata file name.
            runCatching { root.relativize(abs) }.getOrNull(),
            runCatching { realRoot().relativize(abs) }.getOrNull(),
            // Also compare the fully resolved path, so a symlink to the
            // metadata file is recognised.
            runCatching { realRoot().relativize(abs.toRealPath()) }.getOrNull(),
        ).filterNotNull().map { it.toString().replace('\\', '/') }
        // When caseInsensitive (the default off Linux), "Allavel-Instance.JSON" also counts as the
        // metadata file.
        return forms.any { f -> if (caseInsensitive) f.equals(METADATA_FILE, ignoreCase = true) else f == METADATA_FILE }
    }

    /** Instance-relative forward-slash path of an already-resolved real path. */
    public fun relative(real: Path): String = realRoot().relativize(real).joinToString("/")

    private fun realRoot(): Path {
        // This runs on every check, so a deleted root is recreated before resolving.
        Files.createDirectories(root)
        return root.toRealPath()
    }

    /**
     * Path.startsWith compares whole name elements, so /inst2 is never inside /inst.
     */
    private fun inside(real: Path, realRoot: Path): Boolean = real == realRoot || real.startsWith(realRoot)

    /**
     * Walk the parents of [lexical] up to the nearest existing ancestor and
     * require it to resolve inside the instance. When [lexical] itself is a
     * symlink, its target must also stay under the instance root. [path] is
     * the caller's raw text, reported verbatim.
     */
    private fun checkParentsInside(lexical: Path, realRoot: Path, path: String) {
        var current = lexical.parent
        while (current != null) {
            // The walk stops at the first ancestor present on disk, even when that ancestor is
            // itself a symlink.
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) break
            current = current.parent
        }
        // Having no existing ancestor at all is treated as an escape.
        if (current == null) throw outside(path)
        val real = try {
            current.toRealPath()
        } catch (e: IOException) {
            throw outside(path)
        }
        if (!inside(real, realRoot)) throw outside(path)
        // A symlink at the leaf (possibly dangling) is checked by where its
        // target points, lexically or relative to the real root.
        if (Files.isSymbolicLink(lexical)) {
            val target = runCatching {
                // A relative link target resolves against the link's directory, so "../x" from
                // root/a/link becomes root/x.
                lexical.parent.resolve(Files.readSymbolicLink(lexical)).normalize()
            }.getOrNull() ?: throw outside(path)
            // A target is accepted under either the lexical root or the real root, so an instance
            // reached through a symlinked path still passes.
            if (!target.startsWith(root) && !target.toAbsolutePath().startsWith(realRoot)) {
                throw outside(path)
            }
        }
    }

    public companion object {
        /** Name of the instance metadata file. */
        public const val METADATA_FILE: String = "allavel-instance.json"

        /** Max instance-relative path length. */
        public const val MAX_PATH: Int = 512

        /**
         * Path-syntax gate used by [lexical]. An empty path is rejected unless
         * [allowRoot], in which case it means the sandbox root itself; every
         * other problem comes from [SafePaths.relativePathProblem], with an
         * over-long path reported against [MAX_PATH]. Returns the split segments.
         */
        public fun checkSyntax(path: String, argName: String, allowRoot: Boolean): List<String> {
            if (path.isEmpty()) {
                return if (allowRoot) emptyList() else throw HostError.invalid(argName, "must not be empty")
            }
            SafePaths.relativePathProblem(path, MAX_PATH)?.let { problem ->
                throw HostError.invalid(
                    argName,
                    if (problem == SafePaths.Problem.TOO_LONG) "must be at most $MAX_PATH characters" else problem.message,
                )
            }
            // Splits only on '/', and only after the text has passed the empty check and
            // SafePaths.
            return path.split('/')
        }
    }

    // The boundary-violation error.
    private fun outside(path: String): HostError =
        HostError("path_outside_instance", "\"$path\" resolves outside the instance directory", HostError.detailsOf("file" to path))
}
