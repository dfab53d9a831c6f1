/*
 * Turns Minecraft server text, either a JSON text component or a string with `§` codes, into a
 * flat list of styled segments. parse walks the JSON tree recursively and works out an inherited
 * Style for each node. Every string leaf goes through appendLegacy, which splits it at `§` codes
 * and writes the runs into one shared output list via flush. merge then joins neighbouring runs
 * whose styling matches. colorOf resolves names and hex colours from the named table, and
 * legacyColors indexes that same table by position.
 */
package com.allavel.launcher.features.servers.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Parses Minecraft server text - the modern **JSON text component** and legacy
 * `§`-coded strings.
 *
 * Output is a flat list of [TextSegment]s.
 */
object MinecraftText {

    /** Parses a JSON text component (any of the forms the protocol allows). */
    fun parse(element: JsonElement): List<TextSegment> {
        val out = mutableListOf<TextSegment>()
        // The walk starts at depth 0 with no colour and all flags false.
        walk(element, Style(), out, 0)
        return merge(out)
    }

    /** Strips `§x` legacy formatting codes, returning plain text. */
    fun plain(text: String): String = text.replace(Regex("§."), "")

    /** Resolves a named (`"red"`) or `"#RRGGBB"` color to a packed `0xRRGGBB` int. */
    fun colorOf(name: String?): Int? {
        if (name == null) return null
        named[name]?.let { return it }
        // For example, "#FF5555" becomes 0xFF5555. A wrong length or any non-hex digit gives null.
        if (name.startsWith("#") && name.length == 7) return name.substring(1).toIntOrNull(16)
        return null
    }

    private data class Style(
        val color: Int? = null,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underlined: Boolean = false,
        val strikethrough: Boolean = false,
    )

    private fun walk(element: JsonElement, parent: Style, out: MutableList<TextSegment>, depth: Int) {
        /**
         * A subtree nested deeper than 32 levels is dropped without an error.
         */
        if (depth > 32) return // guard against deeply nested payloads
        when (element) {
            is JsonNull -> Unit
            is JsonPrimitive -> appendLegacy(element.content, parent, out)
            is JsonArray -> {
                var style = parent
                element.forEachIndexed { i, child ->
                    walk(child, style, out, depth + 1)
                    // Only a first child that is an object sets the style for the siblings after
                    // it. For example, in [{"text":"a","color":"red"},"b"], "b" is also red.
                    if (i == 0) style = (child as? JsonObject)?.let { styleOf(it, style) } ?: style
                }
            }
            is JsonObject -> {
                val style = styleOf(element, parent)
                // "text" wins over everything else. If it is missing, "translate" shows its
                // "fallback", or the key itself if there is no fallback. With neither, the text is
                // empty.
                val text = (element["text"] as? JsonPrimitive)?.content
                    ?: (element["translate"] as? JsonPrimitive)?.content?.let { key ->
                        (element["fallback"] as? JsonPrimitive)?.content ?: key
                    }.orEmpty()
                // The node's own text comes first, then its "extra" children, which inherit this
                // node's style.
                appendLegacy(text, style, out)
                (element["extra"] as? JsonArray)?.forEach { walk(it, style, out, depth + 1) }
            }
        }
    }

    /**
     * A missing colour, or a name colorOf cannot resolve, keeps the parent's colour.
     */
    private fun styleOf(obj: JsonObject, parent: Style): Style = Style(
        color = colorOf((obj["color"] as? JsonPrimitive)?.content) ?: parent.color,
        bold = flag(obj, "bold", parent.bold),
        italic = flag(obj, "italic", parent.italic),
        underlined = flag(obj, "underlined", parent.underlined),
        strikethrough = flag(obj, "strikethrough", parent.strikethrough),
    )

    // Reads a boolean flag, keeping the inherited value when it is absent or not a boolean.
    private fun flag(obj: JsonObject, key: String, current: Boolean): Boolean =
        (obj[key] as? JsonPrimitive)?.booleanOrNull ?: current

    /**
     * Appends [text], re-interpreting any inline `§x` codes (legacy colour/format).
     */
    private fun appendLegacy(text: String, base: Style, out: MutableList<TextSegment>) {
        if (text.isEmpty()) return
        var style = base
        val buffer = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A lone `§` at the very end fails the length check and stays in the text as a
            // literal.
            if (c == '§' && i + 1 < text.length) {
                flush(buffer, out, style)
                val code = text[i + 1].lowercaseChar()
                style = when {
                    // A colour code builds a fresh Style, so it clears earlier format flags. For
                    // example, "§lA§cB" gives bold "A", then red "B" that is not bold.
                    code in legacyColors -> Style(color = legacyColors[code])
                    code == 'l' -> style.copy(bold = true)
                    code == 'o' -> style.copy(italic = true)
                    code == 'n' -> style.copy(underlined = true)
                    code == 'm' -> style.copy(strikethrough = true)
                    // `§r` goes back to the style inherited from the JSON node, not to the empty
                    // default.
                    code == 'r' -> base
                    else -> style // k (obfuscated) and others are no-ops
                }
                // Skips both the `§` and its code character.
                i += 2
            } else {
                buffer.append(c)
                i++
            }
        }
        flush(buffer, out, style)
    }

    private fun flush(buffer: StringBuilder, out: MutableList<TextSegment>, style: Style) {
        // An empty buffer adds no segment, so codes placed back to back produce no empty runs.
        if (buffer.isEmpty()) return
        out += TextSegment(
            text = buffer.toString(),
            color = style.color,
            bold = style.bold,
            italic = style.italic,
            underlined = style.underlined,
            strikethrough = style.strikethrough,
        )
        buffer.clear()
    }

    /** Coalesces adjacent segments that share identical styling. */
    private fun merge(segments: List<TextSegment>): List<TextSegment> {
        val merged = ArrayList<TextSegment>(segments.size)
        for (s in segments) {
            val last = merged.lastOrNull()
            // Blanking the text on both sides means the comparison checks only the styling fields.
            if (last != null && last.copy(text = "") == s.copy(text = "")) {
                merged[merged.lastIndex] = last.copy(text = last.text + s.text)
            } else {
                merged += s
            }
        }
        return merged
    }

    private val named: Map<String, Int> = mapOf(
        "black" to 0x000000, "dark_blue" to 0x0000AA, "dark_green" to 0x00AA00,
        "dark_aqua" to 0x00AAAA, "dark_red" to 0xAA0000, "dark_purple" to 0xAA00AA,
        "gold" to 0xFFAA00, "gray" to 0xAAAAAA, "dark_gray" to 0x555555,
        "blue" to 0x5555FF, "green" to 0x55FF55, "aqua" to 0x55FFFF,
        "red" to 0xFF5555, "light_purple" to 0xFF55FF, "yellow" to 0xFFFF55,
        "white" to 0xFFFFFF,
    )

    /**
     * Relies on mapOf keeping insertion order. '0' maps to black, and 'c', the thirteenth entry,
     * maps to red 0xFF5555.
     */
    private val legacyColors: Map<Char, Int> =
        "0123456789abcdef".mapIndexed { i, c -> c to named.values.elementAt(i) }.toMap()
}
