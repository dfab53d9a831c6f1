package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * One entry in a player list file.
 *
 * The typed accessors are all optional; [raw] always carries the full JSON
 * object as read.
 */
data class PlayerEntry(val raw: JsonObject) {

    val name: String? get() = raw.str("name")
    val uuid: String? get() = raw.str("uuid")
    val ip: String? get() = raw.str("ip")
    /**
     * Without the string check, a quoted "4" also reads as 4.
     */
    val level: Int? get() = (raw["level"] as? JsonPrimitive)?.intOrNull
    val reason: String? get() = raw.str("reason")
    val expires: String? get() = raw.str("expires")

    /** Identifying key: the IP, else the name, else the UUID, else empty. */
    val key: String get() = ip ?: name ?: uuid ?: ""

    private companion object {
        /**
         * Only JSON strings count: a number, boolean, null or nested value gives null, so "name":
         * 5 reads as absent.
         */
        fun JsonObject.str(k: String): String? =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
