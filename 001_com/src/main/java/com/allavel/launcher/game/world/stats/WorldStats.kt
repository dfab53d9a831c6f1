package com.allavel.launcher.game.world.stats

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Read-only access to a world's per-player save data: statistics and the advancements file
 * (`<save>/players/stats/<uuid>.json` and `<save>/players/advancements/<uuid>.json`, or
 * `stats/` and `advancements/` directly under the save, without the players folder).
 *
 * The parsers accept both the wrapped and the flat legacy `stat.*` stats layout and skip
 * malformed entries rather than failing the whole file. [userNames] reads `usercache.json`
 * for uuid → name lookups. Never writes anything.
 */
object WorldStats {
    /** Largest file [readJson] will read. */
    const val MAX_FILE = 16L * 1024 * 1024

    /** Cap on repeated children (per category / achievements) so a crafted file can't blow up memory. */
    const val MAX_ENTRIES = 20_000

    /**
     * Lenient parsing lets unquoted literals through as non-string primitives, so value() still
     * has to reject anything that is not a whole number.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Achievement criterion timestamps: `yyyy-MM-dd HH:mm:ss Z`, e.g. `2023-01-01 10:00:00 +0000`. */
    private val ADV_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")

    /** Legacy dot-format stat roots and the stat categories that replaced them. */
    private val legacyCategories = mapOf(
        "mineBlock" to "mined", "craftItem" to "crafted", "useItem" to "used",
        "breakItem" to "broken", "pickup" to "picked_up", "drop" to "dropped",
        "killEntity" to "killed", "entityKilledBy" to "killed_by",
    )

    /** Where per-player data may live: the `players/` subfolder, then the world root as a fallback. */
    private fun dirs(worldDir: Path, kind: String): List<Path> =
        listOf(worldDir.resolve("players").resolve(kind), worldDir.resolve(kind))

    /** UUIDs that have either statistics or achievements data in this world. */
    fun players(worldDir: Path): List<String> = (dirs(worldDir, "stats") + dirs(worldDir, "advancements"))
        .flatMap { dir ->
            if (!dir.isDirectory(LinkOption.NOFOLLOW_LINKS)) return@flatMap emptyList()
            runCatching {
                // The stream holds an open directory handle and must be closed; an unreadable
                // folder yields no ids instead of failing the whole listing.
                Files.list(dir).use { s ->
                    s.map { it.name }.filter { it.endsWith(".json") }.limit(10_000).toList()
                }
            }.getOrDefault(emptyList())
        }
        .mapNotNull { runCatching { UUID.fromString(it.removeSuffix(".json")).toString() }.getOrNull() }
        .distinct().sorted()

    /** The player's file of this kind from the first folder that has it, or null (also for an invalid UUID). */
    private fun file(worldDir: Path, kind: String, uuid: String): Path? {
        // The id is rebuilt in canonical lowercase form, so only a well-formed `<uuid>.json` name
        // is ever resolved inside the folder, never a raw caller string.
        val id = runCatching { UUID.fromString(uuid).toString() }.getOrNull() ?: return null
        // When both folders hold the file, the copy under `players/` wins.
        return dirs(worldDir, kind).map { it.resolve("$id.json") }
            .firstOrNull { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }
    }

    /** Reads one of the player's files as a JSON object; throws when it is too large or not an object. */
    private fun readJson(file: Path): JsonObject {
        // Checked before reading so an oversized file is never loaded into memory.
        if (Files.size(file) > MAX_FILE) throw IOException("${file.name} is larger than 16 MB")
        val root = json.parseToJsonElement(Files.readString(file))
        return root as? JsonObject ?: throw IOException("${file.name} is not a JSON object")
    }

    /**
     * Null when the player has no stats file; read, size and parse errors propagate to the caller.
     */
    fun stats(worldDir: Path, uuid: String): PlayerStats? = file(worldDir, "stats", uuid)?.let { parseStats(readJson(it)) }

    fun advancements(worldDir: Path, uuid: String): Advancements? = file(worldDir, "advancements", uuid)?.let { parseAdvancements(readJson(it)) }

    /** Only non-string integer values count, negatives clamped to zero; strings such as `"NaN"`/`"Infinity"` are rejected. */
    private fun value(e: JsonElement): Long? {
        val p = e as? JsonPrimitive ?: return null
        if (p.isString) return null
        // Decimals and booleans give null, and -5 becomes 0.
        return p.longOrNull?.coerceAtLeast(0)
    }

    /**
     * The newer format wraps the values as `{"stats": {<category>: {...}}}`; older files are a
     * flat map of `stat.`-prefixed keys — both are accepted. Caps the category and per-category
     * entry counts.
     */
    internal fun parseStats(root: JsonObject): PlayerStats {
        (root["stats"] as? JsonObject)?.let { stats ->
            return PlayerStats(
                stats.entries.take(64).mapNotNull { (category, values) ->
                    val obj = values as? JsonObject ?: return@mapNotNull null
                    category to obj.entries.take(MAX_ENTRIES).mapNotNull { (key, value) ->
                        value(value)?.let { key to it }
                    }.toMap()
                }.toMap(),
            )
        }
        // Mutable maps because two legacy keys can land on the same id, e.g.
        // `stat.mineBlock.minecraft.stone` and `stat.mineBlock.stone` both become
        // mined/`minecraft:stone` and are summed.
        val out = HashMap<String, HashMap<String, Long>>()
        root.entries.take(MAX_ENTRIES).forEach { (key, value) ->
            val n = value(value) ?: return@forEach
            // Rows without the `stat.` prefix (such as `achievement.*`) are not statistics.
            if (key.startsWith("stat.")) {
                val (category, id) = legacyKey(key.removePrefix("stat.")) ?: return@forEach
                val cat = out.getOrPut(category) { HashMap() }
                cat[id] = (cat[id] ?: 0L) + n
            }
        }
        return PlayerStats(out)
    }

    /** Translates a legacy dot key, or returns null for unknown rows rather than creating invented IDs. */
    private fun legacyKey(key: String): Pair<String, String>? {
        // With no dot, substringBefore returns the whole key, so `jump` is looked up as a head and
        // then falls through to the custom branch.
        val head = key.substringBefore('.')
        legacyCategories[head]?.let { category ->
            val rest = key.substringAfter('.', "")
            // A bare head such as `mineBlock` has no stat id to attach.
            if (rest.isEmpty()) return null
            // `killEntity.Zombie` gives `minecraft:killed` / `minecraft:zombie`; an already
            // namespaced rest only loses its prefix.
            val name = if (rest.startsWith("minecraft.")) rest.removePrefix("minecraft.") else snake(rest)
            return "minecraft:$category" to "minecraft:$name"
        }
        // Dot-less keys are legacy general statistics; other dotted keys are dropped.
        if (key.contains('.')) return null
        // `walkOneCm` gives `minecraft:custom` / `minecraft:walk_one_cm`.
        return "minecraft:custom" to "minecraft:${snake(key)}"
    }

    /** `mineDiamond` -> `mine_diamond`. */
    private fun snake(s: String) = s.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

    /** Splits achievements into done (with the latest criterion time) and started; recipe unlocks are skipped. */
    internal fun parseAdvancements(root: JsonObject): Advancements {
        // The value is null when a finished entry has no parseable criterion time.
        val done = HashMap<String, Long?>()
        val started = HashSet<String>()
        // The on-disk format is a flat map keyed by id; there is no "advancements" wrapper.
        root.entries.take(MAX_ENTRIES).forEach { (id, v) ->
            val adv = v as? JsonObject ?: return@forEach
            // Checked first, so recipe unlocks end up in neither done nor started.
            if (isRecipe(id)) return@forEach
            // A missing or non-boolean `done` counts as started.
            val isDone = (adv["done"] as? JsonPrimitive)?.booleanOrNull == true
            if (isDone) {
                val times = (adv["criteria"] as? JsonObject)?.values?.mapNotNull { c ->
                    (c as? JsonPrimitive)?.content?.let { parseTime(it) }
                } ?: emptyList()
                // `2023-01-01 10:00:00 +0000` parses to 1672567200000; unparseable times are
                // skipped, and an empty list leaves null.
                done[id] = times.maxOrNull()
            } else {
                started.add(id)
            }
        }
        // A done entry without a parseable time keeps its null, as the map was built.
        @Suppress("UNCHECKED_CAST")
        val doneAt = done as Map<String, Long>
        return Advancements(doneAt, started)
    }

    /** `recipes/…` ids are recipe unlocks, not real achievements. */
    fun isRecipe(id: String): Boolean = id.substringAfter(':').startsWith("recipes/")

    /** Parses a `yyyy-MM-dd HH:mm:ss Z` timestamp; returns epoch-millis or null. */
    internal fun parseTime(s: String): Long? = runCatching { OffsetDateTime.parse(s, ADV_TIME).toInstant().toEpochMilli() }.getOrNull()

    /** `usercache.json` at the instance root maps uuid → name for everyone the client has seen. */
    fun userNames(gameDir: Path): Map<String, String> {
        val file = gameDir.resolve("usercache.json")
        // A missing file, a link or one over 4 MB gives an empty map.
        if (!file.isRegularFile(LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 4 * 1024 * 1024) return emptyMap()
        val array = runCatching { json.parseToJsonElement(Files.readString(file)) as? JsonArray }
            .getOrNull() ?: return emptyMap()
        // For a repeated uuid, toMap keeps the last entry.
        return array.take(10_000).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val id = (obj["uuid"] as? JsonPrimitive)?.content
                ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() } ?: return@mapNotNull null
            // Names outside 1 to 32 characters are dropped.
            val name = (obj["name"] as? JsonPrimitive)?.content?.takeIf { it.length in 1..32 } ?: return@mapNotNull null
            id to name
        }.toMap()
    }
}
