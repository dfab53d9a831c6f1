/*
 * Holds the fixed string identifiers for task groups, one constant per kind of launcher task.
 */
package com.allavel.launcher.core.tasks

/** Well-known task group identifiers. */
object TaskGroups {
    const val MODPACK = "modpack"
    const val CONTENT = "content"
    const val SERVER_MODPACK = "server-modpack"
    const val WORLD = "world"
    const val LAUNCHER_IMPORT = "launcher-import"
    const val EXPORT = "export"
}
