/*
 * Turns Minecraft registry, stat and advancement ids into display labels, using lang files and
 * advancement JSONs read from a version's client jar and, for a non-English locale, from the asset
 * store. load opens the jar once, reads English strings and advancement definitions, merges any
 * localized strings over them and builds a GameData. name, statName and advancementTitle then look
 * up lang keys and fall back to pretty. Every read is size-capped inside runCatching, so any
 * failure gives EMPTY or an empty map rather than an exception.
 */
package com.allavel.launcher.game.world.stats

import com.allavel.launcher.core.platform.LauncherPaths
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The slice of vanilla Minecraft data a read-only viewer needs to render
 * human-readable labels: item/block names, stat names, and advancement
 * titles, all in one pass over the client jar.
 *
 * Best-effort throughout: a missing jar, a torn zip, or a malformed entry
 * yields empty maps/lists, and callers fall back to a prettified identifier.
 */
class GameData(
    val lang: Map<String, String>,
    val advancements: List<AdvancementDef>,
) {
    /** Block/item/entity name for a registry id, e.g. `minecraft:stone` → "Stone". */
    fun name(id: String): String {
        // An id without a colon, such as "stone", gets namespace "minecraft", and substringAfter
        // returns the whole string as the path.
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')
        // The first hit wins in the order block, item, entity, so an id with both a block and an
        // item entry shows the block text.
        return lang["block.$ns.$path"]
            ?: lang["item.$ns.$path"]
            ?: lang["entity.$ns.$path"]
            ?: pretty(path)
    }

    /** Stat label, e.g. `minecraft:deaths` → "Deaths". */
    fun statName(id: String): String {
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')
        // Stripping the suffix makes an unlabelled "walk_one_cm" fall back to "Walk".
        return lang["stat.$ns.$path"] ?: pretty(path.removeSuffix("_one_cm"))
    }

    /** Advancement title by id; falls back to a prettified final path segment. */
    fun advancementTitle(id: String): String {
        // This returns early only when the advancement is known, has a title key, and that key is
        // in lang; otherwise the derived key below is tried.
        advancements.firstOrNull { it.id == id }?.titleKey?.let { lang[it]?.let { t -> return t } }
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')
        // For example, "minecraft:story/mine_stone" gives key
        // "advancements.story.mine_stone.title", with fallback "Mine Stone".
        val key = "advancements.${path.replace('/', '.')}.title"
        // The derived lang key is only used for the minecraft namespace.
        return lang.takeIf { ns == "minecraft" }?.get(key) ?: pretty(path.substringAfterLast('/'))
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
        /**
         * 8 shl 20 is 8 MiB, the cap for any lang file.
         */
        private const val MAX_LANG = 8L shl 20
        private const val MAX_ADVANCEMENT = 256L * 1024
        /**
         * take runs after the filter but before loadAdvancement, so entries later dropped as
         * recipes still count toward the 5,000.
         */
        private const val MAX_ADVANCEMENTS = 5_000
        val EMPTY = GameData(emptyMap(), emptyList())

        /** `"enchant_item"` → `"Enchant Item"`. */
        fun pretty(path: String): String = path.split('_', '/', '.')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }

        /** One-pass load: language map + advancement defs. */
        fun load(
            paths: LauncherPaths,
            version: String,
            locale: String,
        ): GameData {
            val jar = paths.versionJar(version)
            // A symlinked jar is rejected because of NOFOLLOW_LINKS.
            if (!jar.isRegularFile(LinkOption.NOFOLLOW_LINKS)) return EMPTY
            return runCatching {
                ZipFile(jar.toFile()).use { zip ->
                    val english = zip.getEntry("assets/minecraft/lang/en_us.json")
                        ?.takeIf { it.size in 0..MAX_LANG }
                        ?.let { entry ->
                            zip.getInputStream(entry).use {
                                // The range check drops entries of unknown size (-1) or over the
                                // cap, and readNBytes also bounds the bytes actually read.
                                parseLang(it.readNBytes(MAX_LANG.toInt()).toString(Charsets.UTF_8))
                            }
                        }
                        ?: emptyMap()
                    // English already comes from the jar, so en_us needs no asset lookup.
                    val localized = if (locale == "en_us") emptyMap() else assetLang(paths, version, locale)
                    // Sorting by id makes the list order independent of entry order in the zip.
                    val advancements = zip.entries().asSequence()
                        .filter(::isAdvancementEntry)
                        .take(MAX_ADVANCEMENTS)
                        .mapNotNull { entry -> loadAdvancement(zip, entry) }
                        .sortedBy { it.id }
                        .toList()
                    // On duplicate keys the right-hand map wins, so localized text overrides
                    // English while keys missing from the locale keep English.
                    GameData(english + localized, advancements)
                }
            }.getOrDefault(EMPTY)
        }

        /**
         * Entries whose value is an object or array are dropped, and unparseable text gives an
         * empty map.
         */
        private fun parseLang(text: String): Map<String, String> = runCatching {
            json.parseToJsonElement(text).jsonObject
                .mapNotNull { (k, v) -> ((v as? JsonPrimitive)?.content)?.let { k to it } }
                .toMap()
        }.getOrDefault(emptyMap())

        private fun assetLang(
            paths: LauncherPaths,
            version: String,
            locale: String,
        ): Map<String, String> = runCatching {
            val manifest = json.parseToJsonElement(
                Files.readString(paths.versionJson(version)),
            ).jsonObject
            // The version manifest's assetIndex.id names the index file under assets/indexes.
            val assetId = ((manifest["assetIndex"] as? JsonObject)?.get("id") as? JsonPrimitive)
                ?.content
                ?: return emptyMap()
            // A failed require throws, and runCatching turns that into an empty map.
            require(assetId.matches(Regex("[A-Za-z0-9._-]{1,64}")))
            val indexFile = paths.assets.resolve("indexes").resolve("$assetId.json")
            // 32L shl 20 caps the index at 32 MiB.
            require(indexFile.fileSize() <= 32L shl 20)
            val objects = json.parseToJsonElement(
                Files.readString(indexFile),
            ).jsonObject["objects"] as? JsonObject ?: return emptyMap()
            val hash = ((objects["minecraft/lang/$locale.json"] as? JsonObject)?.get("hash") as? JsonPrimitive)
                ?.content
                ?: return emptyMap()
            require(hash.matches(Regex("[0-9a-f]{40}")))
            // Objects are stored under a folder named by the hash's first two characters.
            val objectFile = paths.assets.resolve("objects").resolve(hash.take(2)).resolve(hash)
            require(objectFile.fileSize() <= MAX_LANG)
            parseLang(Files.readString(objectFile))
        }.getOrDefault(emptyMap())

        /** Advancement JSONs under either the singular or the plural data folder. */
        private fun isAdvancementEntry(it: ZipEntry): Boolean {
            if (it.isDirectory || !it.name.endsWith(".json")) return false
            return it.name.startsWith("data/minecraft/advancement/") ||
                it.name.startsWith("data/minecraft/advancements/")
        }

        private fun loadAdvancement(zip: ZipFile, e: ZipEntry): AdvancementDef? {
            // For "data/minecraft/advancements/story/root.json", "/advancement/" is absent, so the
            // plural fallback yields "story/root".
            val rel = e.name.substringAfter("/advancement/", e.name.substringAfter("/advancements/"))
                .removeSuffix(".json")
            val id = "minecraft:$rel"
            // Ids accepted by WorldStats.isRecipe are dropped, and so are entries whose declared
            // size is over 256 KiB.
            if (WorldStats.isRecipe(id) || e.size > MAX_ADVANCEMENT) return null
            val obj = runCatching {
                zip.getInputStream(e).use {
                    json.parseToJsonElement(
                        it.readNBytes(MAX_ADVANCEMENT.toInt()).toString(Charsets.UTF_8),
                    ).jsonObject
                }
            }.getOrNull() ?: return null
            // Advancements without a display object are left out. titleKey is null when the title
            // has no translate key.
            val display = obj["display"] as? JsonObject ?: return null
            val titleKey = ((display["title"] as? JsonObject)?.get("translate") as? JsonPrimitive)
                ?.content
            return AdvancementDef(id, titleKey)
        }
    }
}
