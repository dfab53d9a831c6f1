package com.allavel.launcher.game.launch

import com.allavel.launcher.core.storage.SafePaths

/**
 * Quick-play target. Modeled as a sealed type rather than nullable strings so
 * "both set" is unrepresentable and a malformed name can never slip through to
 * a JVM argument.
 */
sealed interface QuickPlay {
    /**
     * Resume a singleplayer world. [worldFolder] must be a safe file name and
     * must not start with `-`, so it can never be taken as a JVM flag.
     */
    data class Singleplayer(val worldFolder: String) : QuickPlay {
        init {
            // A leading '-' is rejected even when the name is otherwise a safe file name.
            val ok = SafePaths.isSafeFileName(worldFolder) && !worldFolder.startsWith("-")
            require(ok) { "Invalid world folder: $worldFolder" }
        }
    }

    /**
     * Join a server. The host is limited to an allowlisted charset and the port
     * to 1..65535.
     */
    data class Multiplayer(val host: String, val port: Int = 25565) : QuickPlay {
        init {
            // 253 is the maximum length of a DNS host name; a leading '-' is refused so the host
            // cannot read as a flag.
            val hostOk = host.isNotEmpty() &&
                host.length <= 253 &&
                !host.startsWith("-") &&
                host.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' || it == ':' || it == '%' }
            require(hostOk) { "Invalid server host: $host" }
            // Port 0 is rejected; the default 25565 passes.
            require(port in 1..65535) { "Invalid server port: $port" }
        }
    }
}
