package com.allavel.launcher.features.cloud.api

object RemotePaths {

    const val MAX_SEGMENT = 255
    const val MAX_PATH = 1024

    /** Whether a single file or folder name is safe. */
    fun isSafeName(name: String): Boolean {
        if (name.isEmpty() || name.length > MAX_SEGMENT) return false
        if (name == "." || name == "..") return false
        // Leading or trailing whitespace makes the name unsafe.
        if (name.trim() != name) return false
        return name.none { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7f }
    }

    /** A relative slash-separated server path; "" (the root) is valid. */
    fun isSafe(path: String): Boolean {
        // Only the whole empty string is the root; a leading, trailing or doubled slash makes an
        // empty segment, which fails.
        if (path.isEmpty()) return true
        if (path.length > MAX_PATH) return false
        // Every segment must be a safe name.
        return path.split('/').all { isSafeName(it) }
    }

    fun require(path: String): String {
        require(isSafe(path)) { "Unsafe server path" }
        return path
    }

    fun requireName(name: String): String {
        require(isSafeName(name)) { "Unsafe file name" }
        return name
    }

    /** Join a relative directory and a child name. */
    fun join(dir: String, name: String): String =
        require(if (dir.isEmpty()) requireName(name) else "${require(dir)}/${requireName(name)}")

    /**
     * A top-level path yields "", the root: "a/b" gives "a", "b" gives "".
     */
    fun parent(path: String): String = path.substringBeforeLast('/', "")

    fun name(path: String): String = path.substringAfterLast('/')

    /** The checked relative path with a leading slash. */
    fun absolute(path: String): String {
        // The root "" becomes "/".
        require(path)
        return "/$path"
    }

    /** Archive extensions recognised by [isArchive]. */
    private val ARCHIVES = listOf(
        ".zip", ".tar.gz", ".tgz", ".tar", ".gz", ".rar", ".7z", ".tar.xz", ".tar.bz2",
    )

    fun isArchive(name: String): Boolean {
        // The match ignores case, so "World.ZIP" matches ".zip".
        val lower = name.lowercase()
        return ARCHIVES.any { lower.endsWith(it) }
    }
}
