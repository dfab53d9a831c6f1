// Stand-in (not part of the launcher) for Fabric's loader metadata (`allavel.fabricMeta.baseUrl`, in place of
// meta.fabricmc.net/v2, read by game/loaders/LoaderMetaApi and FabricLikeInstaller) and its loader files: the game
// versions the mirror (Mirror.kt) serves, the loader versions it holds for each of them, and each one's launch profile, whose one
// library, the stand-in loader (fabric/StandInKnot.kt) packed here, the mirror serves from its maven.fabricmc.net path.
// Fabric's maven also holds a Fabric API release for each of those game versions (version `<FABRIC_API>+<game>`, a
// small mod jar made here whose fabric.mod.json names it), with its `.sha1` computed from the jar; the mirror serves
// them, and so does https://maven.fabricmc.net itself (through [StandInStorage]), where the bundled client fetches them.
package com.allavel.stubs

import com.allavel.stubs.fabric.StandInKnot
import java.io.ByteArrayOutputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.walk
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object FabricMetaApi {
    /** The loader versions the stand-in holds. */
    val LOADERS = listOf("0.16.0")

    /** The Fabric API release the stand-in's maven holds for each game version, as `<FABRIC_API>+<game>`. */
    const val FABRIC_API = "0.100.0"

    internal fun install(server: StubServer) {
        val jar = loaderJar()
        val mirror = Mirror.of(server)
        LOADERS.forEach { mirror.put("maven.fabricmc.net/${path(it)}", jar) }
        for (game in Mirror.VERSIONS) {
            val version = "$FABRIC_API+$game"
            val api = ModrinthApi.modJar("fabric-api", "Fabric API", version)
            val at = "maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/$version/fabric-api-$version.jar"
            mirror.put(at, api)
            mirror.put("$at.sha1", Mirror.sha1(api).toByteArray())
        }
        StandInStorage.serve("maven.fabricmc.net") { mirror.serve(it, "maven.fabricmc.net" + it.exchange.requestURI.path) }
        server.route("GET", "/fabricMeta/versions/game") { call ->
            call.json(buildJsonArray { Mirror.VERSIONS.forEach { v -> addJsonObject { put("version", v); put("stable", true) } } }.toString())
        }
        server.route("GET", "/fabricMeta/versions/loader/([^/]+)") { call ->
            val loaders = if (call.groups[0] in Mirror.VERSIONS) LOADERS else emptyList()
            call.json(buildJsonArray {
                loaders.forEach { v -> addJsonObject { putJsonObject("loader") { put("version", v); put("stable", true) } } }
            }.toString())
        }
        server.route("GET", "/fabricMeta/versions/loader/([^/]+)/([^/]+)/profile/json") { call ->
            val (game, loader) = call.groups
            if (game !in Mirror.VERSIONS || loader !in LOADERS) return@route call.json("\"no loader version found for $game\"", 400)
            call.json(buildJsonObject {
                put("id", "fabric-loader-$loader-$game"); put("inheritsFrom", game); put("type", "release")
                put("mainClass", StandInKnot::class.java.name)
                putJsonObject("arguments") { putJsonArray("game") {}; putJsonArray("jvm") {} }
                putJsonArray("libraries") {
                    addJsonObject {
                        put("name", "net.fabricmc:fabric-loader:$loader"); put("url", "https://maven.fabricmc.net/")
                        put("sha1", Mirror.sha1(jar)); put("size", jar.size)
                    }
                }
            }.toString())
        }
    }

    private fun path(loader: String) = "net/fabricmc/fabric-loader/$loader/fabric-loader-$loader.jar"

    /** The loader jar: the stand-in loader's classes. */
    private fun loaderJar(): ByteArray {
        val classes = Paths.get(StandInKnot::class.java.protectionDomain.codeSource.location.toURI())
        val root = if (classes.isDirectory()) classes else FileSystems.newFileSystem(classes).getPath("/")
        val out = ByteArrayOutputStream()
        JarOutputStream(out).use { jar ->
            root.resolve(StandInKnot::class.java.packageName.replace('.', '/')).walk().filter { it.toString().endsWith(".class") }
                .sorted().forEach { file ->
                    jar.putNextEntry(JarEntry(root.relativize(file).joinToString("/")))
                    jar.write(Files.readAllBytes(file))
                    jar.closeEntry()
                }
        }
        return out.toByteArray()
    }
}

fun StubServer.installFabricMeta() = FabricMetaApi.install(this)
