package com.allavel.launcher.game.world.stats

import com.allavel.launcher.core.platform.LauncherPaths
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Nomi "umani" presi dall'installazione Minecraft locale (solo lettura): tutto
 * cio' che serve arriva dal jar client vanilla (lang/en_us.json +
 * data/minecraft/advancement/) e dall'asset index (asset locale, es. it_it).
 *
 * Scelta atomica: o la versione si legge coerente (nomi + avanzamenti), oppure
 * [EMPTY] e le tab mostrano nomi ricavati dagli id Minecraft (es. "Iron Pickaxe"). Mai
 * campi a meta'. File illeggibili/corrotti degradano sullo stesso binario;
 * nessuna modifica mai all'installazione.
 */
class GameData(
    val lang: Map<String, String>,
    val advancements: List<AdvancementDef>,
) {
    /** Nome "umano" (es. "Piccozza di ferro", "Mela"), altrimenti ricavato dall'id. */
    fun name(id: String): String {
        // An id with no colon, such as "apple", gets the namespace "minecraft" and is used whole
        // as the path.
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')
        return lang["block.$ns.$path"]
            ?: lang["item.$ns.$path"]
            ?: lang["entity.$ns.$path"]
            ?: pretty(path)
    }

    /** Nome di una custom stat vanilla (straight_one_cm -> "Distanza camminata"). */
    fun statName(id: String): String {
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')
        return lang["stat.$ns.$path"] ?: pretty(path.removeSuffix("_one_cm"))
    }

    /** Titolo localizzato di un avanzamento ("Zona di comfort"), altrimenti ricavato dall'id. */
    fun advancementTitle(id: String): String =
        advancements.find { it.id == id }?.titleKey?.let { lang[it] }
            ?: run {
                val ns = id.substringBefore(':', "minecraft")
                val path = id.substringAfter(':')
                // "story/mine_stone" gives "advancements.story.mine_stone.title"; other namespaces
                // fall back to "Mine Stone".
                val key = path.replace('/', '.') + ".title"
                lang["advancements.$key"].takeIf { ns == "minecraft" } ?: pretty(path.substringAfterLast('/'))
            }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        val EMPTY = GameData(emptyMap(), emptyList())

        /** Ripiego senza traduzione: "iron_pickaxe" -> "Iron Pickaxe". */
        fun pretty(path: String): String =
            path.split('_', '/', '.')
                .filter { it.isNotEmpty() }
                .joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

        fun load(paths: LauncherPaths, version: String, locale: String): GameData {
            val jar = paths.versionJar(version)
            // A symlinked jar counts as absent.
            if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) return EMPTY
            // Any failure yields EMPTY, never partial data.
            return runCatching {
                ZipFile(jar.toFile()).use { zip ->
                    // Inglese come ripiego per le chiavi mancanti.
                    val english = zip.getEntry("assets/minecraft/lang/en_us.json")
                        ?.takeIf { it.size in 0..MAX_LANG }
                        ?.let { e -> zip.getInputStream(e).use { parseLang(String(it.readNBytes(MAX_LANG.toInt()))) } }
                        ?: emptyMap()
                    // Lingua attiva dall'asset index della SUA versione (asset locale gia' installato).
                    val localized = if (locale == "en_us") emptyMap() else assetLang(paths, version, locale)

                    val defs = zip.entries().asSequence()
                        .filter { !it.isDirectory && it.name.endsWith(".json") &&
                            (it.name.startsWith("data/minecraft/advancement/") ||
                                it.name.startsWith("data/minecraft/advancements/")) }
                        .take(MAX_ADVANCEMENTS)
                        .mapNotNull { e ->
                            val rel = e.name
                                .substringAfter("/advancement/", e.name.substringAfter("/advancements/"))
                                .removeSuffix(".json")
                            val id = "minecraft:$rel"
                            // Oversized entries are skipped before reading; an unknown size of -1
                            // passes here but the read below is still capped.
                            if (WorldStats.isRecipe(id) || e.size > MAX_ADVANCEMENT) return@mapNotNull null
                            val root = runCatching {
                                zip.getInputStream(e).use {
                                    // A file cut off by the byte cap fails to parse and only this
                                    // entry is dropped, not the whole load.
                                    json.parseToJsonElement(String(it.readNBytes(MAX_ADVANCEMENT.toInt()))).jsonObject
                                }
                            }.getOrNull() ?: return@mapNotNull null
                            // Advancements without a display object are left out of the list.
                            val display = root["display"] as? JsonObject ?: return@mapNotNull null
                            val titleKey = ((display["title"] as? JsonObject)
                                ?.get("translate") as? JsonPrimitive)?.content
                            AdvancementDef(id, titleKey)
                        }
                        .sortedBy { it.id }
                        .toList()

                    // On duplicate keys the right-hand map wins, so the locale overrides English
                    // and any key it lacks keeps the English text.
                    GameData(english + localized, defs)
                }
            }.getOrElse { EMPTY }
        }

        private fun parseLang(text: String): Map<String, String> = runCatching {
            // Non-primitive values are dropped; unparsable text gives an empty map.
            json.parseToJsonElement(text).jsonObject.mapNotNull { (k, v) ->
                val s = (v as? JsonPrimitive)?.content
                if (s != null) k to s else null
            }.toMap()
        }.getOrDefault(emptyMap())

        private fun assetLang(paths: LauncherPaths, version: String, locale: String): Map<String, String> =
            runCatching {
                val vJson = json.parseToJsonElement(Files.readString(paths.versionJson(version))).jsonObject
                val assetIndex = vJson["assetIndex"] as? JsonObject ?: return@runCatching emptyMap()
                val indexId = (assetIndex["id"] as? JsonPrimitive)?.content ?: return@runCatching emptyMap()
                // Confinamento: mai "../" nell'id indice.
                if (!indexId.matches(Regex("[A-Za-z0-9._-]{1,64}"))) return@runCatching emptyMap()
                val indexFile = paths.assets.resolve("indexes").resolve("$indexId.json")
                if (Files.size(indexFile) > 32L * 1024 * 1024) return@runCatching emptyMap()
                val index = json.parseToJsonElement(Files.readString(indexFile)).jsonObject
                val objects = index["objects"] as? JsonObject ?: return@runCatching emptyMap()
                val hash = ((objects["minecraft/lang/$locale.json"] as? JsonObject)
                    ?.get("hash") as? JsonPrimitive)?.content ?: return@runCatching emptyMap()
                if (!hash.matches(Regex("[0-9a-f]{40}"))) return@runCatching emptyMap()
                // Objects are stored under the first two hash characters, such as "ab/ab12…".
                val obj = paths.assets.resolve("objects").resolve(hash.take(2)).resolve(hash)
                if (Files.size(obj) > MAX_LANG) return@runCatching emptyMap()
                parseLang(Files.readString(obj))
            }.getOrDefault(emptyMap())

        private const val MAX_LANG = 8L * 1024 * 1024
        private const val MAX_ADVANCEMENT = 256L * 1024
        private const val MAX_ADVANCEMENTS = 5000
    }
}
