/*
 * Validates a decoded JSON object one field at a time. Each typed getter fetches its key through
 * take, which records the key as read. The getter then checks the value's JSON kind and its range,
 * and on failure throws HostError.invalid with the key's path. A nested object gets its own reader
 * whose path extends this one. Callers fetch every field they accept and then call done, which
 * fails on the first key nobody read, so done must come last.
 */
package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Strict reader over a decoded JSON object. Keys that were never read are
 * rejected by [done].
 */
class JsonReader(val obj: JsonObject, val path: String) {
    private val known = HashSet<String>()

    /**
     * Every getter goes through here, so asking for a key counts as reading it, even when the key
     * is absent or its value later fails validation.
     */
    private fun take(key: String): JsonElement? {
        known.add(key)
        return obj[key]
    }

    private fun pathFor(key: String) = childPath(path, key)

    /**
     * Unlike the getters, this only looks and does not mark the key as read. A key checked here
     * still trips done unless it is also fetched.
     */
    fun has(key: String): Boolean = obj.containsKey(key)

    fun string(
        key: String,
        required: Boolean = false,
        min: Int = 0,
        max: Int = Int.MAX_VALUE,
        allowNull: Boolean = false,
    ): String? {
        val element = take(key) ?: run {
            if (required) throw HostError.invalid(pathFor(key), "is required")
            return null
        }
        // Without allowNull, a JSON null is passed on to requireString like any other value.
        if (allowNull && element is JsonNull) return null
        return requireString(element, pathFor(key), min, max)
    }

    fun bool(key: String, required: Boolean = false): Boolean? {
        val element = take(key) ?: run {
            if (required) throw HostError.invalid(pathFor(key), "is required")
            return null
        }
        // Quoted text is excluded first, so the string "true" is rejected while the literal true
        // passes. A null literal also ends in the throw.
        return (element as? JsonPrimitive)?.let { if (it.isString) null else it.booleanOrNull }
            ?: throw HostError.invalid(pathFor(key), "must be a boolean, got ${element.typeName()}")
    }

    fun number(
        key: String,
        required: Boolean = false,
        min: Double = Double.NEGATIVE_INFINITY,
        max: Double = Double.POSITIVE_INFINITY,
        allowNull: Boolean = false,
    ): Double? {
        val element = take(key) ?: run {
            if (required) throw HostError.invalid(pathFor(key), "is required")
            return null
        }
        if (allowNull && element is JsonNull) return null
        // Strings and true/false literals are ruled out before doubleOrNull, so "5" and true both
        // raise the must-be-a-number error. Null does too unless allowNull returned earlier.
        val value = (element as? JsonPrimitive)
            ?.let { if (it.isString) null else if (it.booleanOrNull != null) null else it.doubleOrNull }
            ?: throw HostError.invalid(pathFor(key), "must be a number, got ${element.typeName()}")
        if (value < min || value > max) {
            throw HostError.invalid(pathFor(key), "must be between ${fmt(min)} and ${fmt(max)}")
        }
        return value
    }

    fun int(key: String, required: Boolean = false, min: Long = Long.MIN_VALUE, max: Long = Long.MAX_VALUE): Long? {
        // number is called with its default infinite bounds and without allowNull, so the Long
        // bounds below are the only range check.
        val value = number(key, required) ?: return null
        // For 3.5, floor gives 3.0, which differs, so it is rejected; 4.0 passes and becomes 4.
        if (value != Math.floor(value) || value.isInfinite()) {
            throw HostError.invalid(pathFor(key), "must be an integer")
        }
        if (value < min || value > max) {
            throw HostError.invalid(pathFor(key), "must be between $min and $max")
        }
        return value.toLong()
    }

    fun enum(key: String, values: Collection<String>, required: Boolean = false): String? {
        val value = string(key, required) ?: return null
        if (value !in values) {
            throw HostError.invalid(
                pathFor(key),
                "must be one of ${values.joinToString { "\"$it\"" }}",
            )
        }
        return value
    }

    fun obj(key: String, required: Boolean = false): JsonReader? {
        val element = take(key) ?: run {
            if (required) throw HostError.invalid(pathFor(key), "is required")
            return null
        }
        if (element !is JsonObject) {
            throw HostError.invalid(pathFor(key), "must be an object, got ${element.typeName()}")
        }
        // The child's path is built from this path plus the key, so the child's own done reports
        // nested keys with their full location.
        return JsonReader(element, pathFor(key))
    }

    fun array(key: String, required: Boolean = false, max: Int = Int.MAX_VALUE): JsonArray? {
        val element = take(key) ?: run {
            if (required) throw HostError.invalid(pathFor(key), "is required")
            return null
        }
        if (element !is JsonArray) {
            throw HostError.invalid(pathFor(key), "must be an array, got ${element.typeName()}")
        }
        if (element.size > max) {
            throw HostError.invalid(pathFor(key), "must have at most $max entries")
        }
        return element
    }

    /**
     * Marks the key as read but applies no type check.
     */
    fun raw(key: String): JsonElement? = take(key)

    /** Rejects the first key of the object that was never read. */
    fun done() {
        // With keys a and b and only a read, this throws for b's path. Only the first unread key
        // in the object's order is reported.
        obj.keys.firstOrNull { it !in known }?.let { key ->
            throw HostError.invalid(pathFor(key), "is not a known option")
        }
    }

    /**
     * Prints whole values without a fraction: 5.0 gives "5", 0.5 gives "0.5", and an infinity
     * keeps toString.
     */
    private fun fmt(v: Double): String =
        if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
}
