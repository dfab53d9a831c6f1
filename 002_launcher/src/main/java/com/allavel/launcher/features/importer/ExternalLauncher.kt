/*
 * Names every external launcher, or plain game folder, that the importer can read, each with a
 * readable label; each ExternalSource states through its launcher property which one it handles.
 */
package com.allavel.launcher.features.importer

enum class ExternalLauncher(val displayName: String) {
    PRISM("Prism Launcher"),
    MULTIMC("MultiMC"),
    POLYMC("PolyMC"),
    POLLYMC("PollyMC"),
    PRISM_CRACKED("PrismLauncher-Cracked"),
    CURSEFORGE("CurseForge"),
    MODRINTH("Modrinth App"),
    ATLAUNCHER("ATLauncher"),
    GDLAUNCHER("GDLauncher"),
    TECHNIC("Technic Launcher"),
    OFFICIAL("Minecraft Launcher"),
    MINECRAFT_FOLDER("Minecraft folder"),
    TLAUNCHER("TLauncher"),
    SKLAUNCHER("SKLauncher"),
    FEATHER("Feather Client"),
    LUNAR("Lunar Client"),
}
