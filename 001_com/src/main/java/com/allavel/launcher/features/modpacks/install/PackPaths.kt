package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.core.storage.SafePaths

/**
 * Keys of the paths a pack writes in a game directory. A key is the safe relative path with "/"
 * separators, lowercased, so paths that differ only by case or separator are one slot.
 * Saves, screenshots and options.txt are protected: a pack never writes or removes them.
 */
object PackPaths {
    private val PROTECTED_DIRS = setOf("saves", "screenshots")
    private val PROTECTED_FILES = setOf("options.txt")

    /** The key of a pack path, or null when it is not a safe relative path. */
    fun key(path: String): String? =
        path.replace('\\', '/').takeIf { SafePaths.isSafeRelativePath(it) }?.lowercase()

    /** The key of a file found on disk, given relative to the game directory. */
    fun diskKey(relative: String): String? = key(relative)

    /** True for a protected key, and for a missing key (a path that has none is never touched). */
    fun isProtectedKey(key: String?): Boolean =
        key == null || key in PROTECTED_FILES || key.substringBefore('/') in PROTECTED_DIRS && '/' in key

    /** True when [path] is protected. */
    fun isProtected(path: String): Boolean = isProtectedKey(key(path))

    /** True when [path] reaches into the launcher's own folder of the game directory. */
    fun touchesLauncherDir(path: String): Boolean =
        path.replace('\\', '/').trimStart('/').substringBefore('/').equals(PackManifest.DIR, ignoreCase = true)
}
