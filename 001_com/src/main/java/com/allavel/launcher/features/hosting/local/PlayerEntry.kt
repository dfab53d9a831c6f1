/*
 * Wraps one player's JSON object and reads each field from it again on every access. A field that
 * is absent or has the wrong JSON kind comes back as null, and a lookup key falls back through ip,
 * name and uuid.
 */
package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A player row backed by its raw JSON object; fields are read on access.
 */
data class PlayerEntry(val raw: JsonObject) {
    val name: String? get() = raw.str("name")
    val uuid: String? get() = raw.str("uuid")
    val ip: String? get() = raw.str("ip")
    val level: Int? get() = (raw["level"] as? JsonPrimitive)?.intOrNull
    val reason: String? get() = raw.str("reason")
    val expires: String? get() = raw.str("expires")

    /**
     * An object with only name "Steve" gets the key "Steve"; one with none of the three fields
     * gets an empty key.
     */
    val key: String get() = ip ?: name ?: uuid ?: ""

    private companion object {
        /**
         * Only JSON string primitives count, so a number such as 5 or a nested object yields null.
         */
        fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
