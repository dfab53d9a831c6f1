package com.allavel.launcher.instances

object InstanceNotes {
    const val MAX_LENGTH = 10_000

    /** Normalizes CRLF to LF, strips control characters except \n and \t, truncates to MAX_LENGTH. */
    fun clean(text: String): String {
        // Truncating last makes MAX_LENGTH count cleaned characters; a lone \r is dropped, not
        // converted.
        return text
            .replace("\r\n", "\n")
            .filter { it == '\n' || it == '\t' || !it.isISOControl() }
            .take(MAX_LENGTH)
    }
}
