package com.allavel.launcher.content

/**
 * A minimal TOML reader: `key = value` pairs under `[table]` and
 * `[[array-of-tables]]` headings, with basic strings, literal strings,
 * multiline strings, integers and booleans. Structural values (arrays, inline
 * tables) are skipped and stored as null.
 *
 * Not a general TOML parser, and not meant to reject malformed input loudly.
 * Unrecognised lines are ignored rather than guessed at.
 */
internal object TomlLite {

    class Doc(private val tables: List<Pair<String, Map<String, Any?>>>) {
        /** Every table with this name, in document order. */
        fun tables(name: String): List<Map<String, Any?>> =
            tables.filter { it.first == name }.map { it.second }
    }

    fun parse(text: String): Doc {
        // The root table has an empty name, so keys before any heading are found by tables("").
        val tables = mutableListOf<Pair<String, MutableMap<String, Any?>>>("" to mutableMapOf())
        var current = tables.first().second
        // Normalised so lines appended raw to multiline strings carry no trailing carriage return.
        val lines = text.replace("\r\n", "\n").split('\n')
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            i++
            if (line.isEmpty() || line.startsWith("#")) continue

            if (line.startsWith("[")) {
                val arrayOfTables = line.startsWith("[[")
                val name = line.removePrefix(if (arrayOfTables) "[[" else "[")
                    .substringBefore(if (arrayOfTables) "]]" else "]")
                    .split('.').joinToString(".") { it.trim().trim('"', '\'') }
                // A repeated heading adds a new map instead of merging, and [x] and [[x]] are
                // stored alike.
                current = mutableMapOf()
                tables += name to current
                continue
            }

            val eq = line.indexOf('=')
            // Skips lines with no '=' or with an empty key.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim().trim('"', '\'')
            var rest = line.substring(eq + 1).trim()

            val value: Any? = when {
                rest.startsWith("\"\"\"") || rest.startsWith("'''") -> {
                    val quote = rest.take(3)
                    val sb = StringBuilder(rest.removePrefix(quote))
                    // The closing quote may be on the opening line. If input ends first,
                    // everything read so far is the value.
                    while (!sb.contains(quote) && i < lines.size) {
                        sb.append('\n').append(lines[i]); i++
                    }
                    sb.toString().substringBefore(quote)
                }
                rest.startsWith("\"") -> basicString(rest)
                rest.startsWith("'") -> rest.drop(1).substringBefore('\'')
                rest.startsWith("[") || rest.startsWith("{") -> {
                    // Structural value: skip across lines until brackets balance.
                    var depth = 0
                    while (true) {
                        for (c in rest) when (c) { '[', '{' -> depth++; ']', '}' -> depth-- }
                        // Stops once the brackets balance, or at end of input.
                        if (depth <= 0 || i >= lines.size) break
                        rest = lines[i]; i++
                    }
                    null
                }
                else -> {
                    // Trailing comments are stripped only here, e.g. "port = 8080 # x" gives
                    // 8080L.
                    val bare = rest.substringBefore('#').trim()
                    when (bare) {
                        "true" -> true
                        "false" -> false
                        else -> bare.toLongOrNull() ?: bare
                    }
                }
            }
            // A repeated key overwrites its earlier value in the same table.
            current[key] = value
        }
        return Doc(tables)
    }

    private fun basicString(rest: String): String {
        val sb = StringBuilder()
        var j = 1
        while (j < rest.length) {
            val c = rest[j]
            if (c == '\\' && j + 1 < rest.length) {
                when (val n = rest[j + 1]) {
                    '"' -> sb.append('"'); '\\' -> sb.append('\\')
                    'n' -> sb.append('\n'); 't' -> sb.append('\t')
                    else -> sb.append(n)
                }
                j += 2; continue
            }
            // With no closing quote, the value runs to the end of the line.
            if (c == '"') break
            sb.append(c); j++
        }
        return sb.toString()
    }
}
