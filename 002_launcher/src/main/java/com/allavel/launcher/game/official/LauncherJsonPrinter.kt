package com.allavel.launcher.game.official

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Prints a [JsonElement] with 2-space indent, a space before the colon (`"k" : v`),
 * keys sorted, `{}` for an empty object, `[]` for an empty array, short scalar arrays
 * inline (`[ a, b ]`), and characters above `~` escaped to `\uXXXX`.
 */
object LauncherJsonPrinter {
    private const val RIGHT_MARGIN = 74

    fun print(element: JsonElement, newline: String = "\n"): String =
        StringBuilder().apply { write(this, element, 0, newline); append(newline) }.toString()

    private fun write(out: StringBuilder, element: JsonElement, depth: Int, nl: String) {
        when (element) {
            is JsonObject -> {
                if (element.isEmpty()) { out.append("{}"); return }
                out.append('{').append(nl)
                // Sorting keys makes the output independent of insertion order.
                element.entries.sortedBy { it.key }.forEachIndexed { i, (k, v) ->
                    indent(out, depth + 1)
                    out.append(quote(k)).append(" : ")
                    // A multi-line array value starts on its own line, indented like its key.
                    if (v is JsonArray && v.multiLine()) { out.append(nl); indent(out, depth + 1) }
                    write(out, v, depth + 1, nl)
                    if (i < element.size - 1) out.append(',')
                    out.append(nl)
                }
                indent(out, depth)
                out.append('}')
            }
            is JsonArray -> {
                if (element.isEmpty()) { out.append("[]"); return }
                if (element.multiLine()) {
                    out.append('[').append(nl)
                    element.forEachIndexed { i, item ->
                        indent(out, depth + 1)
                        write(out, item, depth + 1, nl)
                        if (i < element.size - 1) out.append(',')
                        out.append(nl)
                    }
                    indent(out, depth); out.append(']')
                } else {
                    out.append("[ ").append(element.joinToString(", ") { it.scalar() }).append(" ]")
                }
            }
            else -> out.append(element.scalar())
        }
    }

    private fun JsonElement.scalar(): String =
        if (this is JsonPrimitive && isString) quote(content) else toString()

    private fun quote(s: String): String {
        val builder = StringBuilder()
        for (c in JsonPrimitive(s).toString())
            builder.append(if (c > '~') "\\u%04x".format(c.code) else c)
        return builder.toString()
    }

    private fun JsonArray.multiLine(): Boolean {
        // Each item needs at least 3 characters with its separator, so 25 or more items always go
        // multi-line without being measured.
        if (size * 3 >= RIGHT_MARGIN) return true
        // Empty nested containers print as {} or [] and can stay inline.
        if (any { (it is JsonObject && it.isNotEmpty()) || (it is JsonArray && it.isNotEmpty()) }) return true
        // The inline width of [ a, b ] is 4 for the brackets and their spaces plus 2 per
        // separator, so [1, 2, 3] gives 4 + 4 + 3 = 11.
        val inline = 4 + (size - 1) * 2 + sumOf { it.scalar().length }
        return inline >= RIGHT_MARGIN
    }

    private fun indent(out: StringBuilder, depth: Int) { repeat(depth) { out.append("  ") } }
}
