/*
 * Fetches loader version lists for Fabric, Quilt, NeoForge and Forge from remote metadata
 * endpoints, and reports which game versions each loader supports. The public versions and
 * supportedGameVersions methods dispatch on LoaderType to private fetchers. Each fetcher downloads
 * text with http.getText, decodes it with launcherJson, and stores the result through cached, so a
 * successful fetch is reused for the life of the instance. Version lists are sorted newest first
 * with compareLoaderVersions. Download or parse errors reach the caller, except for the legacy
 * NeoForge list, which falls back to empty.
 */
package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.game.Rules
import io.ktor.client.HttpClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lectura de los metadatos públicos de cada loader.
 * Las listas de versiones se cachean en memoria por clave.
 */
class LoaderMetaApi(private val http: HttpClient) {

    /**
     * Held only while reading or writing the map, never during a download. Two concurrent callers
     * missing the same key can therefore both fetch, and the later write replaces the earlier one.
     */
    private val mutex = Mutex()
    /**
     * Keys are either full URLs or fixed names such as "neoforge", "forge-meta", "forge-promos"
     * and "<id>-games". Values have different types and are cast back inside cached.
     */
    private val cache = HashMap<String, Any>()

    suspend fun versions(loader: LoaderType, minecraftVersion: String): List<LoaderVersion> =
        when (loader) {
            LoaderType.VANILLA -> emptyList()
            LoaderType.FABRIC, LoaderType.QUILT ->
                versions(FabricMeta.of(loader)!!, minecraftVersion)
            // The prefix "$minecraftVersion-" is stripped before comparing because legacy builds
            // carry it, for example "1.20.1-47.1.3". Modern builds do not carry it, so for them
            // the strip does nothing.
            LoaderType.NEOFORGE -> neoForgeVersions()
                .filter { (minecraft, _) -> minecraft == minecraftVersion }
                .map { (_, version) ->
                    LoaderVersion(version = version, stable = !version.contains("beta"))
                }
                .sortedWith { a, b ->
                    compareLoaderVersions(
                        b.version.removePrefix("$minecraftVersion-"),
                        a.version.removePrefix("$minecraftVersion-"),
                    )
                }
            LoaderType.FORGE -> forgeVersions(minecraftVersion)
        }

    /**
     * The cache key is the full URL, so each game version is cached separately.
     */
    suspend fun versions(meta: FabricMeta, minecraftVersion: String): List<LoaderVersion> =
        fabricLike(meta.base + "/versions/loader/" + minecraftVersion)

    /**
     * Versiones de Minecraft para las que el loader publica perfil; null para vanilla.
     */
    suspend fun supportedGameVersions(loader: LoaderType): Set<String>? = when (loader) {
        LoaderType.VANILLA -> null
        LoaderType.FABRIC, LoaderType.QUILT -> {
            val meta = FabricMeta.of(loader)!!
            // The "-games" suffix keeps this key apart from the loader-list URLs of the same meta.
            cached("${meta.id}-games") { gameList(meta.base + "/versions/game") }
        }
        // The linked set keeps first-seen order and drops duplicates, with modern entries listed
        // before legacy ones.
        LoaderType.NEOFORGE -> neoForgeVersions().mapTo(linkedSetOf()) { it.first }
        // The keys of the Forge metadata object are game versions.
        LoaderType.FORGE -> forgeMetadata().keys
    }

    private suspend fun gameList(url: String): Set<String> {
        val json = launcherJson
        val body = http.getText(url)
        return json.decodeFromString<List<GameVersion>>(body)
            .mapTo(linkedSetOf()) { it.version }
    }

    private suspend fun fabricLike(url: String): List<LoaderVersion> = cached(url) {
        val json = launcherJson
        val body = http.getText(url)
        // stable uses the response's own flag when present. Otherwise a version counts as stable
        // unless it contains "beta".
        json.decodeFromString<List<FabricLoaderEntry>>(body)
            .map { entry ->
                LoaderVersion(
                    version = entry.loader.version,
                    stable = entry.loader.stable ?: !entry.loader.version.contains("beta"),
                )
            }
            .sortedWith { a, b -> compareLoaderVersions(b.version, a.version) }
    }

    private suspend fun neoForgeVersions(): List<Pair<String, String>> = cached("neoforge") {
        val json = launcherJson
        // Modern versions for which neoForgeMinecraftVersion returns null are dropped.
        val modern = json.decodeFromString<NeoMavenVersions>(
            http.getText("$NEOFORGE_MAVEN_API/net/neoforged/neoforge"),
        ).versions.mapNotNull { version ->
            neoForgeMinecraftVersion(version)?.let { it to version }
        }

        // Linaje legacy bajo net.neoforged.forge: solo los builds de 1.20.1; si falla, se ignora.
        val legacy = runCatching {
            launcherJson.decodeFromString<NeoMavenVersions>(
                http.getText("$NEOFORGE_MAVEN_API/net/neoforged/forge"),
            ).versions
        }.getOrDefault(emptyList())
            .filter { it.startsWith("1.20.1-") }
            .map { "1.20.1" to it }

        modern + legacy
    }

    private suspend fun forgeMetadata(): Map<String, List<String>> = cached("forge-meta") {
        val body = http.getText(FORGE_METADATA)
        // The cast throws if the response root is not a JSON object.
        val root = launcherJson.parseToJsonElement(body) as JsonObject
        root.mapValues { (_, versions) ->
            versions.jsonArray.map { it.jsonPrimitive.content }
        }
    }

    private suspend fun forgeVersions(minecraftVersion: String): List<LoaderVersion> {
        val promotions = cached("forge-promos") {
            launcherJson.decodeFromString<ForgePromotions>(
                http.getText(FORGE_PROMOTIONS),
            ).promos
        }
        // Promotion values are build numbers without the game prefix. They are compared with base
        // below.
        val recommended = promotions["$minecraftVersion-recommended"]
        val latest = promotions["$minecraftVersion-latest"]
        val all = forgeMetadata()[minecraftVersion].orEmpty()
        return all
            .map { full ->
                val build = full.removePrefix("$minecraftVersion-")
                // Example: "1.7.10-10.13.4.1614-1.7.10" becomes build "10.13.4.1614-1.7.10", and
                // then base "10.13.4.1614".
                val base = build.substringBefore("-")
                // If there is no recommended promotion for this game version, every build is
                // marked stable.
                LoaderVersion(
                    version = full,
                    stable = base == recommended || base == latest || recommended == null,
                    recommended = base == recommended,
                )
            }
            .sortedWith { a, b ->
                compareLoaderVersions(
                    b.version.removePrefix("$minecraftVersion-"),
                    a.version.removePrefix("$minecraftVersion-"),
                )
            }
    }

    /**
     * On a cache hit the stored value is returned straight from inside the lock. On a miss, load
     * runs unlocked. A load that throws stores nothing, so the next call tries again.
     */
    private suspend fun <T : Any> cached(key: String, load: suspend () -> T): T {
        mutex.withLock {
            @Suppress("UNCHECKED_CAST")
            cache[key]?.let { return it as T }
        }
        val value = load()
        mutex.withLock { cache[key] = value }
        return value
    }

    // Modelos de las respuestas JSON de las APIs de loaders.
    @Serializable
    private data class FabricLoaderEntry(
        val loader: Loader,
    ) {
        @Serializable
        data class Loader(val version: String, val stable: Boolean? = null)
    }

    @Serializable
    private data class ForgePromotions(val promos: Map<String, String> = emptyMap())

    @Serializable
    private data class GameVersion(val version: String, val stable: Boolean = true)

    @Serializable
    private data class NeoMavenVersions(val versions: List<String> = emptyList())

    companion object {
        const val NEOFORGE_MAVEN_API =
            "https://maven.neoforged.net/api/maven/versions/releases"
        const val FORGE_METADATA =
            "https://files.minecraftforge.net/net/minecraftforge/forge/maven-metadata.json"
        const val FORGE_PROMOTIONS =
            "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json"

        /** Relaciona los dos esquemas de NeoForge con la versión real de Minecraft. */
        fun neoForgeMinecraftVersion(neo: String): String? {
            // Example: "20.4.80-beta" gives base "20.4.80", which maps to "1.20.4". "21.0.10" maps
            // to "1.21".
            val base = neo.substringBefore('-')
            return if (base.startsWith("0.")) {
                // For the "0." scheme, the leading "0." and the last dot-segment are removed. If
                // nothing is left, the result is null.
                base.removePrefix("0.").substringBeforeLast('.').takeIf { it.isNotEmpty() }
            } else {
                val parts = base.split('.')
                val major = parts.getOrNull(0)?.toIntOrNull() ?: return null
                val minor = parts.getOrNull(1)?.toIntOrNull() ?: return null
                // A major of 25 or more with fewer than four parts falls through to the 1.x
                // branch.
                if (major >= 25 && parts.size >= 4) {
                    // NeoForge versiona con el juego: 26.1.2.x => 26.1.2.
                    val patch = parts[2].toIntOrNull() ?: return null
                    if (patch == 0) "$major.$minor" else "$major.$minor.$patch"
                } else {
                    if (minor == 0) "1.$major" else "1.$major.$minor"
                }
            }
        }

        /** Ordena semánticamente los números previos al sufijo prerelease/build. */
        fun compareLoaderVersions(a: String, b: String): Int {
            // Everything from the first '-' is cut, then everything from the first '+'. For
            // example, "0.16.0+build.1" becomes "0.16.0".
            val aNumber = a.substringBefore('-').substringBefore('+')
            val bNumber = b.substringBefore('-').substringBefore('+')
            // Only the numeric parts are compared here. Their result decides the order unless it
            // is zero.
            val numeric = Rules.compareVersions(aNumber, bNumber)
            if (numeric != 0) return numeric

            val aPrerelease = '-' in a
            val bPrerelease = '-' in b
            // On a numeric tie, a version containing '-' sorts below one without it, so "1.0-beta"
            // sorts below "1.0". If both contain '-', or neither does, plain string order decides.
            return if (aPrerelease == bPrerelease) a.compareTo(b) else if (aPrerelease) -1 else 1
        }
    }
}
