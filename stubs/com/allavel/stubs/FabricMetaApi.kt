// Stand-in (not part of the launcher) for Fabric's loader metadata (`allavel.fabricMeta.baseUrl`, in place of
// meta.fabricmc.net/v2, read by game/loaders/LoaderMetaApi and FabricLikeInstaller) and Quilt's, which has no setting
// (FabricMeta.QUILT's fixed https://meta.quiltmc.org/v3, served through [StandInStorage]), and their loader files: the
// game versions the mirror (Mirror.kt) serves, the loader versions each meta holds for each of them, and each one's
// launch profile, whose one library, the stand-in loader jar (fabric/StandInKnot.kt, with its Quilt main class) packed
// here, the mirror serves from its maven.fabricmc.net or maven.quiltmc.org path (the latter also on
// https://maven.quiltmc.org itself).
// Fabric's maven also holds a Fabric API release for each of those game versions (version `<FABRIC_API>+<game>`, a
// small mod jar made here whose fabric.mod.json names it), with its `.sha1` computed from the jar; the mirror serves
// them, and so does https://maven.fabricmc.net itself (through [StandInStorage]), where the bundled client fetches them.
package com.allavel.stubs

import com.allavel.stubs.fabric.StandInKnot
import com.allavel.stubs.fabric.StandInQuiltKnot
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object FabricMetaApi {
    /** The loader versions the stand-in holds. */
    val LOADERS = listOf("0.16.0")

    /** The Quilt loader versions the stand-in holds. */
    val QUILT_LOADERS = listOf("0.26.0")

    /** The Fabric API release the stand-in's maven holds for each game version, as `<FABRIC_API>+<game>`. */
    const val FABRIC_API = "0.100.0"

    /** A Fabric-like loader as its meta names it: library `<group>:<artifact>`, its maven and the stand-in main class. */
    private class Loader(val versions: List<String>, val group: String, val artifact: String, val maven: String, val main: Class<*>) {
        fun path(version: String) = maven.removePrefix("https://") + "${group.replace('.', '/')}/$artifact/$version/$artifact-$version.jar"
    }

    private val FABRIC = Loader(LOADERS, "net.fabricmc", "fabric-loader", "https://maven.fabricmc.net/", StandInKnot::class.java)
    private val QUILT = Loader(QUILT_LOADERS, "org.quiltmc", "quilt-loader", "https://maven.quiltmc.org/repository/release/", StandInQuiltKnot::class.java)

    internal fun install(server: StubServer) {
        val jar = Mirror.packageJar(StandInKnot::class.java) // the stand-in loader's classes
        val mirror = Mirror.of(server)
        for (loader in listOf(FABRIC, QUILT)) loader.versions.forEach { mirror.put(loader.path(it), jar) }
        for (game in Mirror.VERSIONS) {
            val version = "$FABRIC_API+$game"
            val api = ModrinthApi.modJar("fabric-api", "Fabric API", version)
            val at = "maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/$version/fabric-api-$version.jar"
            mirror.put(at, api)
            mirror.put("$at.sha1", Mirror.sha1(api).toByteArray())
        }
        for (host in listOf("maven.fabricmc.net", "maven.quiltmc.org")) StandInStorage.serve(host) { mirror.serve(it, host + it.exchange.requestURI.path) }
        server.route("GET", "/fabricMeta(/.*)") { meta(it, it.groups[0], FABRIC, jar) }
        StandInStorage.serve("meta.quiltmc.org") { meta(it, it.exchange.requestURI.rawPath.removePrefix("/v3"), QUILT, jar) }
    }

    /** Answers the meta call [path] (after the meta's base) for [loader], whose profiles name [jar]. */
    private fun meta(call: StubServer.Call, path: String, loader: Loader, jar: ByteArray) {
        val list = Regex("/versions/loader/([^/]+)").matchEntire(path)?.groupValues?.get(1)
        val profile = Regex("/versions/loader/([^/]+)/([^/]+)/profile/json").matchEntire(path)?.destructured
        when {
            path == "/versions/game" ->
                call.json(buildJsonArray { Mirror.VERSIONS.forEach { v -> addJsonObject { put("version", v); put("stable", true) } } }.toString())
            list != null -> {
                val loaders = if (list in Mirror.VERSIONS) loader.versions else emptyList()
                call.json(buildJsonArray {
                    loaders.forEach { v -> addJsonObject { putJsonObject("loader") { put("version", v); put("stable", true) } } }
                }.toString())
            }
            profile != null -> {
                val (game, version) = profile
                if (game !in Mirror.VERSIONS || version !in loader.versions) return call.json("\"no loader version found for $game\"", 400)
                call.json(buildJsonObject {
                    put("id", "${loader.artifact}-$version-$game"); put("inheritsFrom", game); put("type", "release")
                    put("mainClass", loader.main.name)
                    putJsonObject("arguments") { putJsonArray("game") {}; putJsonArray("jvm") {} }
                    putJsonArray("libraries") {
                        addJsonObject {
                            put("name", "${loader.group}:${loader.artifact}:$version"); put("url", loader.maven)
                            put("sha1", Mirror.sha1(jar)); put("size", jar.size)
                        }
                    }
                }.toString())
            }
            else -> call.json("""{"error":"not_found"}""", 404)
        }
    }
}

fun StubServer.installFabricMeta() = FabricMetaApi.install(this)
