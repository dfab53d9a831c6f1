package com.allavel.launcher.features.controller

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import java.nio.file.Files
import java.nio.file.Path

/**
 * What the launcher may conclude about the Steam environment it runs in. Steam Deck detection
 * only feeds the *suggestion* to enable controller mode. Every detector is environment-injected
 * so classification stays unit-testable off-platform.
 */
data class SteamEnvironment(
    val steamDeck: Boolean,
    val steamOs: Boolean,
    val bigPicture: Boolean,
) {
    /** True whenever the launcher appears to be running under Steam — the cue to suggest
     *  controller mode. Covers game mode, Big Picture, and SteamOS generally. */
    val suggestsControllerMode: Boolean get() = steamDeck || steamOs || bigPicture

    companion object {
        /** No Steam signals at all — a normal desktop / windowed run. */
        val NONE = SteamEnvironment(steamDeck = false, steamOs = false, bigPicture = false)

        /**
         * Reads the real process environment and DMI/os-release files by default; every
         * source can be replaced for tests.
         */
        fun detect(
            env: Map<String, String> = System.getenv(),
            os: OsFamily = Platform.current.os,
            read: (String) -> String? = { p -> runCatching { Files.readString(Path.of(p)) }.getOrNull() },
        ): SteamEnvironment {
            // Steam sets these environment variables in game mode and Big Picture.
            val bigPicture = env["SteamGamepadUI"] == "1" || env["SteamTenfoot"] == "1"
            // Off Linux only the environment variables count, so steamDeck and steamOs are always
            // false here, even when SteamDeck=1 is set.
            if (os != OsFamily.LINUX) {
                return SteamEnvironment(steamDeck = false, steamOs = false, bigPicture = bigPicture)
            }
            // A missing or unreadable file yields null, which fails the Valve comparison; trim
            // drops the trailing newline sysfs files end with.
            val vendor = read("/sys/devices/virtual/dmi/id/sys_vendor")?.trim()
            val product = read("/sys/devices/virtual/dmi/id/product_name")?.trim()
            // Either the explicit SteamDeck=1 variable or the DMI vendor/product of the
            // device identifies a Steam Deck.
            val steamDeck = env["SteamDeck"] == "1" ||
                (vendor.equals("Valve", ignoreCase = true) && product in setOf("Jupiter", "Galileo"))
            // A missing os-release becomes empty text, so steamOs is false.
            val osRelease = read("/etc/os-release").orEmpty()
            // Both quoted and unquoted ID forms match; ID_LIKE lines never do.
            val steamOs = osRelease.lineSequence()
                .map { it.trim() }
                .any { it == "ID=steamos" || it == "ID=\"steamos\"" }
            return SteamEnvironment(steamDeck, steamOs, bigPicture)
        }
    }
}
