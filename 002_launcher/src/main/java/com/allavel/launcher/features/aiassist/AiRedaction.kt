package com.allavel.launcher.features.aiassist

import com.allavel.launcher.game.launch.SessionIdRedactor

/**
 * Redacts text before it leaves the device: session ids, user profile paths and e-mail addresses.
 */
object AiRedaction {

    /** Apply all redactors. */
    fun redact(text: String): String {
        var out = SessionIdRedactor.forExport(text)
        // Windows runs before the Unix pattern. Otherwise "C:/Users/bob" would lose only
        // "/Users/bob" and leave "C:~".
        out = WINDOWS_USER.replace(out, "~")
        out = UNIX_USER.replace(out, "~")
        out = EMAIL.replace(out, "<email>")
        return out
    }

    /**
     * Cap [text] to [maxChars], keeping the head and marking the cut; cuts at the last line break when that
     * lies past the halfway point.
     */
    fun cap(text: String, maxChars: Int): String {
        if (text.length <= maxChars) return text
        // With maxChars 100, a newline at 80 cuts at 80; one at 30 cuts at 100. The result may
        // exceed maxChars by the marker's length.
        val cut = text.lastIndexOf('\n', maxChars).let { if (it > maxChars / 2) it else maxChars }
        return text.substring(0, cut) + "\n[… truncated]"
    }

    /**
     * Requires a final label of at least two letters, so "a@b" is not matched.
     */
    private val EMAIL = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(?:\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}")
    // C:\Users\<name>\… or C:\Documents and Settings\<name>\… (user profile root, any drive)
    private val WINDOWS_USER = Regex("(?i)\\b([A-Z]:[\\\\/]+(?:Users|Documents and Settings)[\\\\/]+)[^\\\\/\\s\"'<>|:*?]+")
    // /home/<name> or /Users/<name> not preceded by a word character or dot, so "base/home/x" isn't touched
    private val UNIX_USER = Regex("(?<![\\w.])/(?:home|Users)/[^/\\s\"'<>]+")
}
