package com.allavel.launcher.features.servers.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Converts Minecraft text components — either a legacy section-sign string or a rich-text
 * JSON tree — into styled segments (colors, bold/italic/underline/strike).
 * [plain] gives a stripped string for callers that just need text.
 */
object MinecraftText {

    fun parse(element: JsonElement): List<TextSegment> {
        val out = mutableListOf<TextSegment>()
        walk(element, Style(), out, 0)
        return merge(out)
    }

    fun plain(text: String): String = text.replace(Regex("§."), "")

    private fun walk(element: JsonElement, parent: Style, out: MutableList<TextSegment>, depth: Int) {
        // Anything nested past 32 levels is silently dropped.
        if (depth > 32) return
        when (element) {
            is JsonNull -> Unit
            is JsonPrimitive -> appendLegacy(element.content, parent, out)
            is JsonArray -> {
                val first = element.firstOrNull() ?: return
                walk(first, parent, out, depth + 1)
                // Later array elements inherit the first element's style, not just the parent's.
                val continuing = (first as? JsonObject)?.let { styleOf(it, parent) } ?: parent
                element.drop(1).forEach { walk(it, continuing, out, depth + 1) }
            }
            is JsonObject -> {
                val style = styleOf(element, parent)
                // Uses text first, then the fallback, then the raw translate key; arguments are
                // never substituted.
                val text = (element["text"] as? JsonPrimitive)?.content
                    ?: (element["translate"] as? JsonPrimitive)?.content?.let { key ->
                        (element["fallback"] as? JsonPrimitive)?.content ?: key
                    }
                    ?: ""
                appendLegacy(text, style, out)
                (element["extra"] as? JsonArray)?.forEach { walk(it, style, out, depth + 1) }
            }
        }
    }

    private fun styleOf(obj: JsonObject, parent: Style): Style = Style(
        color = colorOf((obj["color"] as? JsonPrimitive)?.content) ?: parent.color,
        bold = flag(obj, "bold", parent.bold),
        italic = flag(obj, "italic", parent.italic),
        underlined = flag(obj, "underlined", parent.underlined),
        strikethrough = flag(obj, "strikethrough", parent.strikethrough),
    )

    private fun flag(obj: JsonObject, key: String, current: Boolean): Boolean =
        (obj[key] as? JsonPrimitive)?.booleanOrNull ?: current

    /** Walks a §-prefixed legacy string, flushing styled runs and reacting to format codes. */
    private fun appendLegacy(text: String, base: Style, out: MutableList<TextSegment>) {
        if (text.isEmpty()) return
        var style = base
        val run = StringBuilder()
        fun flush() {
            if (run.isNotEmpty()) out.add(
                TextSegment(run.toString(), style.color, style.bold, style.italic, style.underlined, style.strikethrough),
            )
            run.clear()
        }
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A trailing lone § has no code after it and is kept as literal text.
            if (c == '§' && i + 1 < text.length) {
                flush()
                val code = text[i + 1].lowercaseChar()
                style = when {
                    // A color code starts a fresh style, dropping bold, italic and the rest as
                    // well as any style inherited from [base].
                    code in legacyColors -> Style(color = legacyColors[code])
                    code == 'l' -> style.copy(bold = true)
                    code == 'o' -> style.copy(italic = true)
                    code == 'n' -> style.copy(underlined = true)
                    code == 'm' -> style.copy(strikethrough = true)
                    // Reset returns to the style inherited from the JSON tree, not to an unstyled
                    // default.
                    code == 'r' -> base
                    else -> style
                }
                // Unknown codes such as 'k' are still consumed with their § and change nothing.
                i += 2
            } else {
                run.append(c)
                i++
            }
        }
        flush()
    }

    /** Merges adjacent segments that share identical styling. */
    private fun merge(segments: List<TextSegment>): List<TextSegment> {
        val result = ArrayList<TextSegment>(segments.size)
        for (seg in segments) {
            val last = result.lastOrNull()
            // Compares every field except the text itself.
            if (last != null && last.copy(text = "") == seg.copy(text = "")) {
                result[result.lastIndex] = last.copy(text = last.text + seg.text)
            } else {
                result.add(seg)
            }
        }
        return result
    }

    private data class Style(
        val color: Int? = null,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underlined: Boolean = false,
        val strikethrough: Boolean = false,
    )

    private val named: Map<String, Int> = mapOf(
        "black" to 0x000000, "dark_blue" to 0x0000AA, "dark_green" to 0x00AA00, "dark_aqua" to 0x00AAAA,
        "dark_red" to 0xAA0000, "dark_purple" to 0xAA00AA, "gold" to 0xFFAA00, "gray" to 0xAAAAAA,
        "dark_gray" to 0x555555, "blue" to 0x5555FF, "green" to 0x55FF55, "aqua" to 0x55FFFF,
        "red" to 0xFF5555, "light_purple" to 0xFF55FF, "yellow" to 0xFFFF55, "white" to 0xFFFFFF,
    )

    /**
     * Relies on mapOf keeping insertion order, so code '0' is black and 'c' (index 12) is
     * 0xFF5555; reordering [named] changes every legacy code.
     */
    private val legacyColors: Map<Char, Int> =
        "0123456789abcdef".mapIndexed { index, ch -> ch to named.values.elementAt(index) }.toMap()

    /** Resolves a named color or `#RRGGBB` hex into an RGB int, or null if unknown. */
    fun colorOf(name: String?): Int? {
        if (name == null) return null
        named[name]?.let { return it }
        if (name.startsWith("#") && name.length == 7) {
            // "#FF5555" gives 0xFF5555; non-hex digits give null.
            return name.substring(1).toIntOrNull(16)
        }
        return null
    }
}
