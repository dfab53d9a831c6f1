/*
 * Parses a restricted TOML text line by line into an ordered list of named tables, and callers
 * then fetch every table with a given name. parse keeps a current map that each header line
 * replaces, so key lines fill whichever table came last. The local value function pulls further
 * lines through a callback that advances the shared index, so the lines that multi-line strings
 * and bracketed values consume are skipped by the outer loop.
 */
package com.allavel.launcher.content

/**
 * Minimal TOML subset: tables, arrays of tables, strings (basic "x", literal
 * 'x' and multi-line triple-quoted), integers, booleans. Values that are
 * inline tables/arrays are skipped and stored as null.
 */
object TomlLite {

    fun parse(text: String): Doc {
        val tables = mutableListOf<Pair<String, MutableMap<String, Any?>>>()
        var current: MutableMap<String, Any?> = mutableMapOf()
        // The root table is registered first under the empty name, so keys that appear before any
        // header are still stored.
        tables.add("" to current)
        val lines = text.replace("\r\n", "\n").split('\n')
        var i = 0
        fun value(raw: String, next: () -> String?): Any? {
            val r = raw.trim()
            return when {
                r.startsWith("\"\"\"") || r.startsWith("'''") -> {
                    val q = if (r.startsWith("\"\"\"")) "\"\"\"" else "'''"
                    var acc = r.removePrefix(q)
                    // Appends the following lines until the closing quotes appear; if the input
                    // runs out first, the text read so far is kept.
                    while (!acc.contains(q)) { acc += "\n" + (next() ?: break) }
                    acc.substringBefore(q)
                }
                r.startsWith("\"") -> basicString(r)
                r.startsWith("'") -> r.drop(1).substringBefore('\'')
                r.startsWith("[") || r.startsWith("{") -> {
                    // Skip multi-line arrays minimally: count brackets.
                    var depth = 0
                    var acc = raw
                    while (true) {
                        // Depth carries across lines. For "[1," then "2]", depth is 1 after the
                        // first line and 0 after the second, so one extra line is consumed.
                        for (c in acc) { if (c == '[' || c == '{') depth++; if (c == ']' || c == '}') depth-- }
                        if (depth <= 0) break
                        acc = next() ?: break
                    }
                    null
                }
                else -> r.substringBefore('#').trim().let {
                    when (it) {
                        "true" -> true
                        "false" -> false
                        else -> it.toLongOrNull() ?: it
                    }
                }
            }
        }
        while (i < lines.size) {
            val line = lines[i++].trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line.startsWith("[")) {
                // Both [a] and [[a]] append a new map, so a repeated [a] yields two tables instead
                // of merging them.
                val arr = line.startsWith("[[")
                val name = line.removePrefix(if (arr) "[[" else "[")
                    .substringBefore(if (arr) "]]" else "]")
                    .split('.').joinToString(".") { it.trim().trim('"', '\'') }
                val t = mutableMapOf<String, Any?>()
                tables.add(name to t)
                current = t
                continue
            }
            val eq = line.indexOf('=')
            // Skips lines that have no '=' or that start with one.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim().trim('"', '\'')
            // A repeated key in the same table overwrites the earlier value.
            current[key] = value(line.substring(eq + 1)) { lines.getOrNull(i++) }
        }
        return Doc(tables)
    }

    private fun basicString(rest: String): String {
        val sb = StringBuilder()
        // Starts at 1 to skip the opening quote and stops at the first unescaped quote, or at the
        // end of the text if there is none.
        var j = 1
        while (j < rest.length) {
            val c = rest[j]
            if (c == '\\' && j + 1 < rest.length) {
                when (rest[j + 1]) {
                    'n' -> sb.append('\n'); 't' -> sb.append('\t')
                    '"' -> sb.append('"'); '\\' -> sb.append('\\')
                    else -> sb.append(rest[j + 1])
                }
                j += 2; continue
            }
            if (c == '"') break
            sb.append(c); j++
        }
        return sb.toString()
    }

    class Doc(private val tables: List<Pair<String, Map<String, Any?>>>) {
        /**
         * Tables come back in the order they appear in the text; an unknown name yields an empty
         * list.
         */
        fun tables(name: String): List<Map<String, Any?>> =
            tables.filter { it.first == name }.map { it.second }
    }
}
