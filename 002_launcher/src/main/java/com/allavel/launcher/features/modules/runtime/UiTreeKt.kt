@file:JvmName("UiTreeKt")

package com.allavel.launcher.features.modules.runtime

/**
 * The icon names UI modules may reference.
 */
val ICON_NAMES: Set<String> = linkedSetOf(
    "add", "check", "close", "delete", "download", "upload", "edit", "folder", "file",
    "settings", "play_arrow", "stop", "refresh", "search", "info", "warning", "error", "star",
    "person", "group", "cloud", "dns", "memory", "speed", "extension", "sports_esports",
    "terminal", "bolt", "link", "open_in_new", "content_copy", "visibility", "lock",
    "schedule", "auto_awesome", "inventory_2",
)

/** UTF-8 byte length of [s] when JSON-escaped, including the enclosing quotes (control chars as \\uXXXX). */
fun jsonStringBytes(s: String): Long {
    // An empty string still costs 2 bytes; "a\"é" costs 2 + 1 + 2 + 2 = 7.
    var n = 2L // the two surrounding quotes
    for (c in s) {
        n += when (c) {
            '"', '\\',
            '\n', '\r', '\t', '\b', '\u000C' -> 2
            else -> when {
                // Control characters without a short escape take six bytes.
                c.code < 0x20 -> 6 // \\u00XX
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                // The two halves of a surrogate pair add up to the 4 bytes UTF-8 uses.
                c.isSurrogate() -> 2 // a surrogate half = half of a 4-byte pair
                else -> 3
            }
        }
    }
    return n
}
