package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

fun childPath(parent: String, key: String): String = if (parent.isEmpty()) key else "$parent.$key"
fun indexPath(parent: String, index: Int): String = "$parent[$index]"

/**
 * JsonNull is matched before JsonPrimitive because it is itself a JsonPrimitive.
 */
fun JsonElement.typeName(): String = when (this) {
    is JsonNull -> "null"
    is JsonObject -> "object"
    is JsonArray -> "array"
    is JsonPrimitive -> when {
        // This is checked before booleanOrNull so that the string "true" reports as string.
        isString -> "string"
        booleanOrNull != null -> "boolean"
        else -> "number"
    }
}

/** Reads a required string, enforcing both the minimum and maximum length in characters. */
fun requireString(value: JsonElement?, path: String, min: Int = 0, max: Int = Int.MAX_VALUE): String {
    // Only a missing value counts as absent; an explicit JSON null falls through and reports "got
    // null".
    if (value == null) throw HostError.invalid(path, "is required")
    if (value !is JsonPrimitive || !value.isString) {
        throw HostError.invalid(path, "must be a string, got ${value.typeName()}")
    }
    val text = value.content
    // Lengths count UTF-16 chars, so one emoji outside the BMP counts as 2.
    if (text.length < min) {
        throw HostError.invalid(path, if (min == 1) "must not be empty" else "must be at least $min characters")
    }
    if (text.length > max) throw HostError.invalid(path, "must be at most $max characters")
    return text
}

/**
 * Absent gives null, but an explicit JSON null is rejected like any other non-object.
 */
fun optionalObject(value: JsonElement?, path: String): JsonReader? = when (value) {
    null -> null
    is JsonObject -> JsonReader(value, path)
    else -> throw HostError.invalid(path, "must be an object, got ${value.typeName()}")
}

/**
 * Number of bytes the text takes when encoded as UTF-8, counted without allocating.
 * A surrogate pair counts as one 4-byte sequence; a lone surrogate counts as 3 bytes.
 */
fun utf8Length(s: CharSequence): Long {
    var n = 0L
    var i = 0
    val len = s.length
    while (i < len) {
        val c = s[i]
        when {
            c.code < 0x80 -> n += 1
            c.code < 0x800 -> n += 2
            // A valid pair consumes both chars, so U+1F600 adds 4 rather than 3+3.
            c.isHighSurrogate() && i + 1 < len && s[i + 1].isLowSurrogate() -> { n += 4; i++ }
            else -> n += 3
        }
        i++
    }
    return n
}
