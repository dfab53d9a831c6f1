package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Strict reader for JSON objects. Tracks which keys have been read and,
 * via done(), rejects every key that was never read.
 */
internal class JsonReader(val obj: JsonObject, val path: String) {
    /**
     * Keys passed to take() land here even when absent, so done() treats "asked for" as "known".
     */
    private val known = HashSet<String>()
    /**
     * Marks the key before lookup, so an optional key that is absent still counts as read.
     */
    private fun take(key: String): JsonElement? { known += key; return obj[key] }
    private fun pathFor(key: String) = childPath(path, key)

    /**
     * Does not mark the key as read, so a key only probed here still fails done().
     */
    fun has(key: String): Boolean = obj.containsKey(key)

    /** A string field; null allowed only with [allowNull]. */
    fun string(key: String, required: Boolean = false, min: Int = 0, max: Int = Int.MAX_VALUE,
               allowNull: Boolean = false): String? {
        // An explicit JSON null is not absent; unless allowNull, requireString handles it, even
        // when required.
        val v = take(key) ?: if (required) throw HostError.invalid(pathFor(key), "is required") else return null
        if (v is kotlinx.serialization.json.JsonNull && allowNull) return null
        return requireString(v, pathFor(key), min, max)
    }

    fun bool(key: String, required: Boolean = false): Boolean? {
        val v = take(key) ?: if (required) throw HostError.invalid(pathFor(key), "is required") else return null
        // The isString check rejects quoted "true", which booleanOrNull alone would accept.
        if (v is JsonPrimitive && !v.isString && v.booleanOrNull != null) return v.booleanOrNull
        throw HostError.invalid(pathFor(key), "must be a boolean, got ${typeName(v)}")
    }

    fun number(key: String, required: Boolean = false, min: Double = Double.NEGATIVE_INFINITY,
               max: Double = Double.POSITIVE_INFINITY, allowNull: Boolean = false): Double? {
        val v = take(key) ?: if (required) throw HostError.invalid(pathFor(key), "is required") else return null
        if (v is kotlinx.serialization.json.JsonNull && allowNull) return null
        // Rejects quoted numbers, booleans and JSON null; only bare numeric literals pass.
        val n = (v as? JsonPrimitive)?.takeIf { !it.isString && it.booleanOrNull == null }?.doubleOrNull
            ?: throw HostError.invalid(pathFor(key), "must be a number, got ${typeName(v)}")
        if (n < min || n > max) throw HostError.invalid(pathFor(key), "must be between ${fmt(min)} and ${fmt(max)}")
        return n
    }

    /** An integer field (number without fraction). */
    fun int(key: String, required: Boolean = false, min: Long = Long.MIN_VALUE, max: Long = Long.MAX_VALUE): Long? {
        // Explicit null is rejected here since allowNull is not passed; bounds are checked below
        // against Long limits.
        val n = number(key, required) ?: return null
        // floor(Infinity) equals Infinity, hence the separate check. Example: 3.0 gives 3, 3.5
        // throws.
        if (n != kotlin.math.floor(n) || n.isInfinite())
            throw HostError.invalid(pathFor(key), "must be an integer")
        if (n < min || n > max) throw HostError.invalid(pathFor(key), "must be between $min and $max")
        return n.toLong()
    }

    /** An enum string; throws if the value is not part of [values]. */
    fun enum(key: String, values: Collection<String>, required: Boolean = false): String? {
        // Matching is exact and case-sensitive.
        val s = string(key, required) ?: return null
        if (s !in values) throw HostError.invalid(pathFor(key), "must be one of ${values.joinToString { "\"$it\"" }}")
        return s
    }

    fun obj(key: String, required: Boolean = false): JsonReader? {
        val v = take(key) ?: if (required) throw HostError.invalid(pathFor(key), "is required") else return null
        if (v !is JsonObject)
            throw HostError.invalid(pathFor(key), "must be an object, got ${typeName(v)}")
        // The child tracks its own keys; its done() must be called for nested unknown keys to be
        // rejected.
        return JsonReader(v, pathFor(key))
    }

    fun array(key: String, required: Boolean = false, max: Int = Int.MAX_VALUE): JsonArray? {
        val v = take(key) ?: if (required) throw HostError.invalid(pathFor(key), "is required") else return null
        if (v !is JsonArray) throw HostError.invalid(pathFor(key), "must be an array, got ${typeName(v)}")
        // Only the size is checked; entries stay unvalidated.
        if (v.size > max) throw HostError.invalid(pathFor(key), "must have at most $max entries")
        return v
    }

    /**
     * Marks the key as read without any type check.
     */
    fun raw(key: String): JsonElement? = take(key)

    /** Rejects unknown fields. */
    fun done() {
        // Reports only the first unread key.
        val unknown = obj.keys.firstOrNull { it !in known }
        if (unknown != null)
            throw HostError.invalid(pathFor(unknown), "is not a known option")
    }

    /**
     * Example: 1.0 gives "1", 0.5 gives "0.5", infinities print as "Infinity".
     */
    private fun fmt(n: Double): String =
        if (n == kotlin.math.floor(n) && !n.isInfinite()) n.toLong().toString() else n.toString()
}
