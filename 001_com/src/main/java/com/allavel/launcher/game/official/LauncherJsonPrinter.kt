package com.allavel.launcher.game.official

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pretty printer for the `launcher.json` format.
 *
 * NOT `Json { prettyPrint = true }`: two-space indentation, objects' keys sorted ordinally, short scalar arrays
 * collapsed onto one line (`[ a, b, c ]`), long arrays one element per line, `"key" : value` with spaces around
 * the colon, a configurable line separator (`\n` by default), a trailing newline, and `{}` / `[]` for empty
 * containers.
 */
object LauncherJsonPrinter {

    private const val RIGHT_MARGIN = 74

    fun print(element: JsonElement, newline: String = "\n"): String = buildString {
        writeElement(element, 0, newline)
        append(newline)
    }

    private fun StringBuilder.writeElement(element: JsonElement, indentCount: Int, newline: String) {
        when (element) {
            is JsonObject -> {
                if (element.isEmpty()) {
                    append("{}")
                    return
                }
                append('{').append(newline)
                // Keys are compared by UTF-16 code unit, so uppercase keys sort before lowercase
                // ones whatever the insertion order.
                val entries = element.entries.sortedBy { it.key } // ordinal key sort
                entries.forEachIndexed { index, (key, value) ->
                    appendIndent(indentCount + 1)
                    append(quote(key)).append(" : ")
                    // A multi-line array value does not open after the colon; its `[` goes on the
                    // next line at the key's own indent.
                    if (value is JsonArray && multiLine(value)) {
                        append(newline)
                        appendIndent(indentCount + 1)
                    }
                    writeElement(value, indentCount + 1, newline)
                    if (index < entries.size - 1) append(',')
                    append(newline)
                }
                appendIndent(indentCount)
                append('}')
            }

            is JsonArray -> {
                if (element.isEmpty()) {
                    append("[]")
                    return
                }
                if (multiLine(element)) {
                    append('[').append(newline)
                    element.forEachIndexed { index, child ->
                        appendIndent(indentCount + 1)
                        writeElement(child, indentCount + 1, newline)
                        if (index < element.size - 1) append(',')
                        append(newline)
                    }
                    appendIndent(indentCount)
                    append(']')
                } else {
                    append("[ ").append(element.joinToString(", ") { scalar(it) }).append(" ]")
                }
            }

            else -> append(scalar(element))
        }
    }

    private fun scalar(element: JsonElement): String = when {
        element is JsonPrimitive && element.isString -> quote(element.content)
        else -> element.toString() // numbers / booleans / null
    }

    /** JSON string with every character above `~` escaped to `\uXXXX`. */
    private fun quote(value: String): String = buildString {
        for (ch in JsonPrimitive(value).toString()) {
            if (ch > '~') append("\\u").append("%04x".format(ch.code)) else append(ch)
        }
    }

    private fun multiLine(array: JsonArray): Boolean {
        // Each element needs at least three columns (one character plus `, `), so arrays of 25 or
        // more elements are always multi-line.
        if (array.size * 3 < RIGHT_MARGIN) {
            // Empty objects and arrays count as scalars here, since they print as `{}` and `[]`.
            val noContainers = array.none { (it is JsonObject && it.isNotEmpty()) || (it is JsonArray && it.isNotEmpty()) }
            // Width of `[ a, b ]`: 4 for the brackets and their spaces, 2 per separator, plus each
            // scalar. For [1, 2, 3]: 4 + 4 + 3 = 11.
            val scalarWidth = 4 + (array.size - 1) * 2 + array.sumOf { scalar(it).length }
            if (noContainers && scalarWidth < RIGHT_MARGIN) return false
        }
        return true
    }

    private fun StringBuilder.appendIndent(amount: Int) {
        repeat(amount) { append("  ") } // two spaces per indent level
    }
}
