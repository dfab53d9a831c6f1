package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// ── Tolerant JSON readers for Cloud and panel answers ──────────────────
// A missing key, a JSON null or a value of another shape reads as null.

/** The text of a primitive (numbers included), or null for JSON null and non-primitives. */
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

fun JsonObject.string(key: String): String? = this[key].str()

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.array(key: String): JsonArray? = this[key] as? JsonArray

/** The object elements of an array; other elements are dropped, a null array is empty. */
fun JsonArray?.objects(): List<JsonObject> = this.orEmpty().filterIsInstance<JsonObject>()

/** `true`/`false` literals, or their string forms. */
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** Number that may be an int, a double (`3.0`) or a numeric string. */
fun JsonObject.int(key: String): Int? = double(key)?.toInt()

fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.str()?.toDoubleOrNull()?.toLong() }

fun JsonObject.double(key: String): Double? =
    (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.str()?.toDoubleOrNull() }

fun JsonObject.int_(key: String): Int? = int(key)

fun JsonObject.long_(key: String): Long? = long(key)

/** This element as an object; anything else is an unreadable answer for [what]. */
fun JsonElement.asObject(what: String): JsonObject =
    this as? JsonObject ?: throw CloudApiException(200, "E_BAD_JSON", "Expected a JSON object from $what")

@JvmName("objectsOf")
fun objects(array: JsonArray?): List<JsonObject> = array.objects()
