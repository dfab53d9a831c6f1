package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.storage.SafePaths

/**
 * Validation of plugin paths: only files directly inside `plugins/` or
 * `plugins/disabled/`, with a safe name and a plugin suffix, are accepted.
 */
internal object CloudPluginPaths {
    const val PLUGINS = "plugins"
    const val DISABLED = "plugins/disabled"

    /** Only the two plugin directories are allowed. */
    fun requireDirectory(dir: String): String {
        require(dir == PLUGINS || dir == DISABLED) { "Only plugins/ and plugins/disabled/ can be listed" }
        return dir
    }

    /** One file directly in a plugin directory, with a plugin suffix. */
    fun isAllowedFile(path: String): Boolean {
        if (!SafePaths.isSafeRelativePath(path)) return false
        // A path with no slash yields an empty dir, which matches neither directory and is
        // rejected.
        val dir = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        if (!SafePaths.isSafeFileName(name)) return false
        return when (dir) {
            // Only plugins/ accepts the .jar.disabled suffix; plugins/disabled/ takes plain .jar
            // files.
            PLUGINS -> name.endsWith(".jar") || name.endsWith(".jar.disabled")
            DISABLED -> name.endsWith(".jar")
            else -> false
        }
    }

    fun requireFile(path: String): String {
        // The path is cut to 120 characters in the message.
        require(isAllowedFile(path)) { "Not a plugin path: ${path.take(120)}" }
        return path
    }
}
