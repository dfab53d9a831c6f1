package com.allavel.launcher.features.compare

/**
 * Keys default to copyable; only VERSION opts out below.
 */
enum class SettingKey(val copyable: Boolean = true) {
    /** The only key whose value cannot be copied. */
    VERSION(copyable = false),
    CLIENT,
    MEMORY,
    JVM_ARGS,
    JAVA,
    WINDOW,
}
