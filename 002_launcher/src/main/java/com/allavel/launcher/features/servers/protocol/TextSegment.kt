package com.allavel.launcher.features.servers.protocol

/**
 * One run of formatted text, e.g. from a server's MOTD.
 *
 * A null color means no explicit color was set.
 */
data class TextSegment(
    val text: String,
    val color: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underlined: Boolean = false,
    val strikethrough: Boolean = false,
)
