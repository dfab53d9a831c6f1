package com.allavel.launcher.features.aiassist.config

import com.allavel.launcher.features.aiassist.AiRedaction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** List and read an instance's `config/` files, capped and secret-hidden. */
object ConfigFiles {
    private val EXTENSIONS = setOf(
        "json", "json5", "toml", "properties", "cfg", "conf", "yaml", "yml", "txt", "ini",
    )
    const val MAX_FILES = 200
    const val MAX_BYTES = 200_000L
    const val MAX_CHARS = 8_000
    /** Longest part of a single line that is kept. */
    const val MAX_LINE = 2_000
    /** Most bytes read from a file, and most characters scanned when hiding secrets. */
    const val MAX_SCAN = 100_000
    /** Name fragments marking a key whose value must be hidden. */
    private val WORD_LIST = listOf(
        "pass", "secret", "token", "key", "auth", "credential", "webhook",
        "private", "cookie", "session", "signature", "salt", "seed",
    )

    private val BLOCK_SCALAR = Regex("""[|>][+-]?\d*""")

    /** Files in the `config/` directory under [gameDir], ordered, capped, non-recursive. */
    fun list(gameDir: Path): List<Path> {
        val dir = gameDir.resolve("config")
        // A `config` path that is a symbolic link, or is missing, counts as no directory, so the
        // list is empty.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // `Files.list` keeps the directory handle open until the stream is closed.
        return Files.list(dir).use { stream ->
            stream.filter { isConfigFile(it) }
                .sorted(compareBy { it.fileName.toString() })
                .limit(MAX_FILES.toLong())
                .toList()
        }
    }

    /** [file] as text: its first [MAX_SCAN] bytes, secret-hidden, then capped to [MAX_CHARS]. */
    fun read(file: Path): String {
        // The read stops at MAX_SCAN bytes, so a multi-byte character split at that point decodes
        // as a replacement character.
        val sample = Files.newInputStream(file).use { it.readNBytes(MAX_SCAN) }
        return AiRedaction.cap(hide(String(sample, Charsets.UTF_8)), MAX_CHARS)
    }

    /**
     * Hide secret values: a line whose key looks sensitive ([WORD_LIST]) loses its
     * entire value — quoted values may span lines, block scalars their indented body —
     * credentials in URIs are dropped from every line, and the remaining lines go
     * through [hideInline]. Only the leading [MAX_SCAN] characters and [MAX_LINE]
     * characters per line are considered.
     */
    internal fun hide(text: String): String {
        val input = text.take(MAX_SCAN).lines()
        val out = ArrayList<String>(input.size)
        var i = 0
        while (i < input.size) {
            // Credentials in URIs are removed from every line, whether or not its key is
            // sensitive.
            val line = input[i++].take(MAX_LINE).replace(URL_CREDENTIALS) { it.groupValues[1] }
            val cut = line.indexOfFirst { it == '=' || it == ':' }
            // A line with no `=`/`:`, or one that starts with it, has no key and only gets inline
            // hiding.
            if (cut <= 0 || !naming(line.substring(0, cut))) {
                out.add(hideInline(line))
                continue
            }
            // For example, `api_key = abc` becomes `api_key = <hidden>`.
            out.add(line.substring(0, cut + 1) + " <hidden>")
            val rest = line.substring(cut + 1).trim()
            // The body of a block scalar must be indented deeper than its key line.
            val keyIndent = line.length - line.trimStart().length
            when {
                // Triple-quoted values (TOML/YAML) may span lines: skip until the terminator.
                rest.startsWith("\"\"\"") || rest.startsWith("'''") -> {
                    val quote = rest.take(3)
                    // The closing triple quote is on the same line, so no further lines belong to
                    // the value.
                    if (rest.drop(3).contains(quote)) continue
                    while (i < input.size) {
                        val inner = input[i++]
                        // Lines inside the value are consumed and left out, so the output can have
                        // fewer lines than the input.
                        if (inner.contains(quote)) break
                    }
                }
                // Block scalar: the value is the indented lines that follow.
                BLOCK_SCALAR.matches(rest) -> while (i < input.size) {
                    val next = input[i]
                    // Blank lines stay in the block, which ends at the first line indented no
                    // deeper than the key.
                    if (next.isBlank() || next.length - next.trimStart().length > keyIndent) i++
                    else break
                }
                // A quoted value may span lines: skip until the string closes.
                rest.startsWith("\"") || rest.startsWith("'") -> {
                    val quote = rest[0]
                    // Dropping the opening quote stops it from counting as the closing one.
                    if (!closes(rest.drop(1), quote)) while (i < input.size) {
                        val inner = input[i++]
                        if (closes(inner, quote)) break
                    }
                }
                // Inline value: nothing more to consume.
            }
        }
        return out.joinToString("\n")
    }

    /** True when [text] ends a quoted string (`\` escapes the next character). */
    private fun closes(text: String, quote: Char): Boolean {
        var i = 0
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i++
                quote -> return true
            }
            i++
        }
        return false
    }

    /** Is [key] (the text left of a line's first `=`/`:`) a sensitive name? */
    private fun naming(key: String): Boolean {
        val lower = key.lowercase()
        // This is a substring match, so names such as `keybind` are hidden too.
        return WORD_LIST.any { it in lower }
    }

    /** A key containing a [WORD_LIST] fragment followed by `:` or `=`; group 2 is its value. */
    private val SECRET_VALUE = Regex(
        """(?i)(["']?[\w.\-]{0,64}(?:${WORD_LIST.joinToString("|")})[\w.\-]{0,64}["']?\s*[:=]\s*)(\"(?:[^\"\\]|\\.)*\"|'[^']*'|[^,}\s]+)""",
    )

    /** Userinfo in a URI (`scheme://user:password@`); group 1 is the scheme part that is kept. */
    private val URL_CREDENTIALS = Regex("""(?i)([a-z][a-z0-9+.\-]*://)[^/\s:@"']+(?::[^/\s@"']*)?@""")

    private fun hideInline(line: String): String = SECRET_VALUE.replace(line) {
        it.groupValues[1] + if (it.groupValues[2].startsWith("\"")) "\"<hidden>\"" else "<hidden>"
    }

    /**
     * Oversized files are filtered out before the MAX_FILES limit, so they never take up a slot.
     */
    private fun isConfigFile(it: Path): Boolean =
        Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) &&
            it.fileName.toString().substringAfterLast('.', "").lowercase() in EXTENSIONS &&
            Files.size(it) <= MAX_BYTES
}
