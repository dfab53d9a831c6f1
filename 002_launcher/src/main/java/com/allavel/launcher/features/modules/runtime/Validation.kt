/*
 * Validates JSON values against path-tagged rules and measures UTF-8 size. childPath and indexPath
 * build the dotted and bracketed locations passed as path. requireString and optionalObject throw
 * HostError.invalid with that path, and their type-mismatch messages use typeName. utf8Length
 * sizes text without encoding it.
 */
package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * An empty parent means the root, so a top-level key stays bare; childPath("a", "b") gives "a.b".
 */
fun childPath(parent: String, key: String): String =
    if (parent.isEmpty()) key else "$parent.$key"

/**
 * Chained with childPath, this yields paths such as "items[2].id".
 */
fun indexPath(parent: String, index: Int): String = "$parent[$index]"

fun JsonElement.typeName(): String = when (this) {
    is JsonNull -> "null"
    is JsonObject -> "object"
    is JsonArray -> "array"
    is JsonPrimitive -> when {
        // Checked before booleanOrNull so a quoted "true" reports as string rather than boolean.
        isString -> "string"
        booleanOrNull != null -> "boolean"
        else -> "number"
    }
}

/** Required string with length bounds (in UTF-16 chars). */
fun requireString(value: JsonElement?, path: String, min: Int = 0, max: Int = Int.MAX_VALUE): String {
    if (value == null) throw HostError.invalid(path, "is required")
    // A JSON null passes the Kotlin null check and fails here, reporting "got null".
    val s = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw HostError.invalid(path, "must be a string, got ${value.typeName()}")
    if (s.length < min) {
        throw HostError.invalid(
            path,
            if (min == 1) "must not be empty" else "must be at least $min characters",
        )
    }
    if (s.length > max) throw HostError.invalid(path, "must be at most $max characters")
    return s
}

/** Optional object: null when absent, otherwise a reader over it. */
fun optionalObject(value: JsonElement?, path: String): JsonReader? = when (value) {
    null -> null
    is JsonObject -> JsonReader(value, path)
    else -> throw HostError.invalid(path, "must be an object, got ${value.typeName()}")
}

/**
 * UTF-8 byte length of [s] without allocating the encoded array. Lone
 * surrogates count as 3 bytes.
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
            // A valid surrogate pair counts as 4 bytes and consumes both chars; for example,
            // "aé€😀" totals 1+2+3+4 = 10.
            Character.isHighSurrogate(c) && i + 1 < len && Character.isLowSurrogate(s[i + 1]) -> {
                n += 4
                i++
            }
            else -> n += 3
        }
        i++
    }
    return n
}

/** [utf8Length] of this text. */
@JvmName("utf8LengthOfReceiver")
fun CharSequence.utf8Length(): Long = utf8Length(this)
