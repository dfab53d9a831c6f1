package com.allavel.launcher.core.platform

/** Sistema operativo in esecuzione, normalizzato ai nomi usati dai metadati Minecraft. */
enum class OsFamily(val mojangName: String) {
    /**
     * These strings match the os names in metadata rules; macOS is "osx".
     */
    WINDOWS("windows"),
    MACOS("osx"),
    LINUX("linux");
}
