package com.allavel.launcher.core.storage

import com.allavel.launcher.core.platform.ProcessOutput
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit

/**
 * Cross-platform symbolic and hard links.
 *
 * Windows directory links are created as NTFS junctions rather than
 * symlinks.
 */
object FileLinks {

    /**
     * A missing os.name is treated as non-Windows.
     */
    private val windows = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")

    /** True for symlinks and — on Windows — junctions. */
    fun isLink(path: Path): Boolean {
        val attributes = runCatching {
            Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        }.getOrNull() ?: return false
        if (attributes.isSymbolicLink) return true

        // Junctions report as "other" rather than symlink; only a path that
        // resolves *somewhere other than itself* counts as a link.
        if (!windows || !attributes.isDirectory || !attributes.isOther) return false
        val directory = path.toAbsolutePath().parent ?: return false
        return runCatching {
            path.toRealPath() != directory.toRealPath().resolve(path.fileName.toString())
        }.getOrDefault(true)
    }

    /** The resolved target of [path], or null if it is not a link. */
    fun target(path: Path): Path? =
        if (isLink(path)) runCatching { path.toRealPath() }.getOrNull() else null

    /** Links [link] to [target], replacing nothing that already exists. */
    fun createDirectoryLink(link: Path, target: Path) {
        // Absolute, normalized paths make the real-path check after creation comparable.
        val resolvedLink = link.toAbsolutePath().normalize()
        val resolvedTarget = target.toAbsolutePath().normalize()
        require(Files.isDirectory(resolvedTarget)) { "Link target $resolvedTarget is not a directory" }
        // NOFOLLOW_LINKS makes a dangling link count as existing.
        require(!Files.exists(resolvedLink, LinkOption.NOFOLLOW_LINKS)) {
            // Throwing inside the block raises FileAlreadyExistsException instead of
            // IllegalArgumentException.
            throw FileAlreadyExistsException(resolvedLink.toString())
        }
        Files.createDirectories(resolvedLink.parent)
        if (windows) createJunction(resolvedLink, resolvedTarget)
        else Files.createSymbolicLink(resolvedLink, resolvedTarget)

        // Success is checked by resolving the result, not trusted from the exit status. On
        // mismatch, the new link is removed.
        if (!isLink(resolvedLink) || resolvedLink.toRealPath() != resolvedTarget.toRealPath()) {
            runCatching { removeLink(resolvedLink) }
            throw IOException("Could not link $resolvedLink to $resolvedTarget")
        }
    }

    /** Removes a link without touching what it points at. */
    fun removeLink(path: Path) {
        // Refusing non-links keeps Files.delete from removing a real file or empty directory.
        if (!isLink(path)) throw IOException("$path is not a link")
        Files.delete(path)
    }

    /** The outcome of trying to hard-link a file over an existing duplicate. */
    enum class HardLinkResult {
        /** Now hard-linked — two directory entries, one copy of the bytes. */
        LINKED,
        /** The filesystem cannot hard-link. */
        UNSUPPORTED,
        /** Linking failed (access denied or another I/O error). */
        FAILED,
    }

    /**
     * Replaces [duplicate] with a hard link to [canonical].
     *
     * The swap goes through a sibling temporary link plus a replace, so the
     * canonical file is only ever linked, never renamed.
     */
    fun hardLinkOver(canonical: Path, duplicate: Path): HardLinkResult {
        val sibling = duplicate.resolveSibling(".${duplicate.fileName}.enzlink")
        // A leftover temporary link from an interrupted run would make createLink fail.
        runCatching { Files.deleteIfExists(sibling) }
        try {
            Files.createLink(sibling, canonical)
        } catch (e: UnsupportedOperationException) {
            return HardLinkResult.UNSUPPORTED
        } catch (e: FileSystemException) {
            runCatching { Files.deleteIfExists(sibling) }
            return if (e is AccessDeniedException) HardLinkResult.FAILED else HardLinkResult.UNSUPPORTED
        } catch (e: IOException) {
            runCatching { Files.deleteIfExists(sibling) }
            return HardLinkResult.FAILED
        }

        return try {
            AtomicFiles.replace(sibling, duplicate)
            HardLinkResult.LINKED
        } catch (e: IOException) {
            runCatching { Files.deleteIfExists(sibling) }
            HardLinkResult.FAILED
        }
    }

    /**
     * Copies [source] to [target]. With [link] it first tries to hard-link
     * instead.
     *
     * @return whether the result is a link (false means it was copied).
     */
    fun linkOrCopy(source: Path, target: Path, link: Boolean): Boolean {
        // toAbsolutePath gives a bare file name a parent.
        Files.createDirectories(target.toAbsolutePath().parent)
        // Any link failure, including an existing target, falls back to a copy that overwrites the
        // target.
        if (link && runCatching { Files.createLink(target, source) }.isSuccess) return true
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        return false
    }

    /** Every link directly inside [dir]. Never follows a directory link. */
    fun linksIn(dir: Path): List<Path> {
        // A linked directory is never listed through.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || isLink(dir)) return emptyList()
        // use closes the directory stream.
        return Files.list(dir).use { stream -> stream.filter(::isLink).toList() }
    }

    private fun createJunction(link: Path, target: Path) {
        // mklink /J is built into cmd.exe and needs no symlink privilege.
        val process = ProcessBuilder(
            "cmd.exe", "/d", "/c", "mklink", "/J", link.toString(), target.toString(),
        ).redirectErrorStream(true).start()
        val result = ProcessOutput.collect(process, 30, TimeUnit.SECONDS)
        // A null exit code means the 30-second wait ran out.
        val exit = result.exitCode ?: throw IOException("mklink /J timed out")
        if (exit != 0) throw IOException("mklink /J failed ($exit): ${result.output.trim().take(300)}")
    }
}
