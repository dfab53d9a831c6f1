package com.allavel.launcher.game.official

import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure transformations over the official `launcher_profiles.json`
 * document. Kept free of IO; [LauncherProfilesFile] owns the file.
 *
 * Profiles owned by this launcher carry keys starting with [PREFIX].
 */
object LauncherProfiles {

    /** Prefix every owned profile key carries; the `instanceId` follows. */
    const val PREFIX = "allavel-"

    fun key(instanceId: String): String = PREFIX + instanceId

    /**
     * Always three fractional digits and a literal Z. The Z is accurate because every instant is
     * formatted in UTC.
     */
    private val TIME = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    fun timestamp(at: Instant): String = TIME.format(at)

    /**
     * Applies the given profiles to the existing document.
     *
     * - Existing profiles with a replacement are updated field-by-field:
     *   the stored `created` is preserved, and any `null` field in the
     *   replacement removes the key; other fields are overwritten.
     * - When [keepInstanceIds] is not null, owned profiles whose id is
     *   neither in [keepInstanceIds] nor among [profiles] are removed.
     * - Profiles not present yet are added; everything else passes
     *   through verbatim.
     */
    fun merge(
        root: JsonObject,
        profiles: Map<String, JsonObject>,
        keepInstanceIds: Set<String>?,
    ): JsonObject {
        val existing = root["profiles"] as? JsonObject ?: JsonObject(emptyMap())
        val merged = LinkedHashMap<String, JsonElement>()
        for ((key, value) in existing) {
            if (key.startsWith(PREFIX)) {
                val id = key.removePrefix(PREFIX)
                // Profiles are keyed by full key, but keepInstanceIds holds bare ids. A null set
                // turns pruning off, and keys without PREFIX are never pruned.
                if (keepInstanceIds != null && id !in keepInstanceIds && key !in profiles) {
                    continue // stale orphan of a deleted instance
                }
            }
            val replacement = profiles[key]
            // Fields are merged one by one only when the stored entry is an object. Otherwise the
            // replacement takes its place whole.
            merged[key] = if (replacement != null && value is JsonObject) {
                mergeProfile(value, replacement)
            } else {
                replacement ?: value
            }
        }
        // New profiles go after all existing ones, in the iteration order of profiles.
        for ((key, value) in profiles) {
            if (key !in merged) merged[key] = value
        }
        val result = LinkedHashMap<String, JsonElement>(root)
        // Keep the document's original key order; a `profiles` entry that
        // did not exist before is put first.
        if (result.containsKey("profiles")) {
            result["profiles"] = JsonObject(merged)
        } else {
            // result has no profiles key here, so the left-hand entry is not overwritten and stays
            // first.
            return JsonObject(mapOf("profiles" to JsonObject(merged)) + result)
        }
        return JsonObject(result)
    }

    private fun mergeProfile(old: JsonObject, update: JsonObject): JsonObject {
        val merged = LinkedHashMap<String, JsonElement>(old)
        for ((fieldName, value) in update) {
            when {
                // The creation moment of an existing profile is kept.
                fieldName == "created" && fieldName in old -> Unit
                // The created check runs first, so a null created in the update never removes an
                // existing one.
                value is JsonNull -> merged.remove(fieldName)
                else -> merged[fieldName] = value
            }
        }
        return JsonObject(merged)
    }

    /** Instance ids of the currently owned profiles. */
    fun allavelInstanceIds(root: JsonObject): Set<String> =
        (root["profiles"] as? JsonObject)?.keys
            ?.filter { it.startsWith(PREFIX) }
            ?.map { it.removePrefix(PREFIX) }
            ?.toSet()
            ?: emptySet()

    /**
     * The ids [merge] must preserve besides [instanceIds]: owned profiles
     * whose `gameDir` is missing, unreadable or does not lie under
     * [instancesDir] count as foreign and are kept as well.
     */
    fun keepIds(
        root: JsonObject,
        instanceIds: Set<String>,
        instancesDir: java.nio.file.Path,
    ): Set<String> {
        val base = instancesDir.toAbsolutePath().normalize()
        val foreign = (root["profiles"] as? JsonObject).orEmpty()
            .filter { (key, value) ->
                key.startsWith(PREFIX) && runCatching {
                    // Any failure falls back to true, so the profile counts as foreign and
                    // survives. That covers an entry that is not an object, a missing or
                    // non-primitive gameDir, and an invalid path. Path.startsWith compares whole
                    // name elements, so a sibling named like base plus a suffix is not under it.
                    !java.nio.file.Path.of(((value as JsonObject)["gameDir"] as JsonPrimitive).content)
                        .toAbsolutePath().normalize().startsWith(base)
                }.getOrDefault(true)
            }
            .keys.map { it.removePrefix(PREFIX) }
        return instanceIds + foreign
    }

    /** Minimal document created when no `launcher_profiles.json` exists. */
    fun emptyRoot(): JsonObject = JsonObject(
        linkedMapOf(
            "profiles" to JsonObject(emptyMap()),
            "settings" to JsonObject(emptyMap()),
            "version" to JsonPrimitive(3),
        ),
    )
}
