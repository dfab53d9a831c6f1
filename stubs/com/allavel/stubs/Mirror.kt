// Stand-in for the game's host side (not part of the launcher): the game-file mirror that the launcher's
// `allavel.mirror.baseUrl` points at (it serves `<base>/<upstream host>/<upstream path>`, see core/net/DownloadMirrors)
// and Mojang's version manifest (`allavel.mojangMeta.baseUrl`, the piston-meta host). It holds two release versions of
// one game, [Mirror.VERSION] and [Mirror.CLIENT_VERSION], and a snapshot of it, [Mirror.SNAPSHOT], named in the form of
// Minecraft's own ids (which the launcher and NeoForge's build numbers read) with numbers no real release has, above
// the real ones: their version JSONs, a client jar packed at start from the stand-in game
// (game/StandInGame.kt), its library (the Kotlin standard library the game runs on), an asset index and its one asset
// object. Every sha1 and size it announces is computed from the bytes it serves.
package com.allavel.stubs

import com.allavel.stubs.game.StandInGame
import java.io.ByteArrayOutputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.isDirectory
import kotlin.io.path.walk
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Mirror {
    /** What the mirror serves: `<upstream host>/<path>` to bytes. */
    private val files = ConcurrentHashMap<String, ByteArray>()

    init {
        val stdlib = Paths.get(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI())
        val stdlibPath = "org/jetbrains/kotlin/kotlin-stdlib/${KotlinVersion.CURRENT}/kotlin-stdlib-${KotlinVersion.CURRENT}.jar"
        val stdlibUrl = put("libraries.minecraft.net/$stdlibPath", Files.readAllBytes(stdlib))
        val clientJar = gameJar()
        val clientUrl = put("piston-data.mojang.com/v1/objects/${sha1(clientJar)}/client.jar", clientJar)

        val lang = """{"menu.singleplayer":"Singleplayer","menu.quit":"Quit Game"}""".toByteArray()
        val langHash = sha1(lang)
        put("resources.download.minecraft.net/${langHash.take(2)}/$langHash", lang)
        val index = buildJsonObject {
            putJsonObject("objects") {
                putJsonObject("minecraft/lang/en_us.json") { put("hash", langHash); put("size", lang.size) }
            }
        }.bytes()
        val indexUrl = put("piston-meta.mojang.com/v1/packages/${sha1(index)}/$ASSET_INDEX.json", index)

        val versions = (VERSIONS + SNAPSHOT).associateWith { id -> buildJsonObject {
            put("id", id)
            put("type", type(id))
            put("mainClass", StandInGame::class.java.name)
            put("releaseTime", RELEASED)
            put("time", RELEASED)
            putJsonObject("arguments") {
                putJsonArray("game") {
                    listOf(
                        "--username", "\${auth_player_name}", "--version", "\${version_name}",
                        "--gameDir", "\${game_directory}", "--assetsDir", "\${assets_root}",
                        "--assetIndex", "\${assets_index_name}", "--uuid", "\${auth_uuid}",
                        "--accessToken", "\${auth_access_token}", "--userType", "\${user_type}",
                        "--versionType", "\${version_type}",
                    ).forEach { add(it) }
                }
                putJsonArray("jvm") { listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}").forEach { add(it) } }
            }
            putJsonObject("assetIndex") {
                put("id", ASSET_INDEX); put("sha1", sha1(index)); put("size", index.size); put("totalSize", lang.size)
                put("url", indexUrl)
            }
            put("assets", ASSET_INDEX)
            putJsonObject("downloads") {
                putJsonObject("client") { put("sha1", sha1(clientJar)); put("size", clientJar.size); put("url", clientUrl) }
            }
            putJsonObject("javaVersion") { put("component", "java-runtime-standin"); put("majorVersion", Runtime.version().feature()) }
            putJsonArray("libraries") {
                addJsonObject {
                    put("name", "org.jetbrains.kotlin:kotlin-stdlib:${KotlinVersion.CURRENT}")
                    putJsonObject("downloads") {
                        putJsonObject("artifact") {
                            val bytes = files.getValue("libraries.minecraft.net/$stdlibPath")
                            put("path", stdlibPath); put("sha1", sha1(bytes)); put("size", bytes.size); put("url", stdlibUrl)
                        }
                    }
                }
            }
        }.bytes() }
        val urls = versions.mapValues { (id, version) -> put("piston-meta.mojang.com/v1/packages/${sha1(version)}/$id.json", version) }

        put(
            "piston-meta.mojang.com/mc/game/version_manifest_v2.json",
            buildJsonObject {
                putJsonObject("latest") { put("release", VERSION); put("snapshot", VERSION) }
                putJsonArray("versions") {
                    for ((id, version) in versions) addJsonObject {
                        put("id", id); put("type", type(id)); put("url", urls.getValue(id))
                        put("time", RELEASED); put("releaseTime", RELEASED); put("sha1", sha1(version))
                    }
                }
            }.bytes(),
        )
    }

    /** Serves other bytes than announced for the file whose path ends with [suffix] (e.g. `client.jar`). */
    fun tamper(suffix: String) {
        val key = files.keys.single { it.endsWith(suffix) }
        files[key] = files.getValue(key).copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    }

    internal fun serve(call: StubServer.Call, path: String) {
        val bytes = files[path] ?: return call.json("""{"error":"not_found"}""", 404)
        call.respond(200, bytes, if (path.endsWith(".json")) "application/json" else "application/java-archive")
    }

    fun put(path: String, bytes: ByteArray): String {
        files[path] = bytes
        return "https://$path"
    }

    /** The client jar: the stand-in game's classes, with its main class in the manifest. */
    private fun gameJar(): ByteArray = packageJar(StandInGame::class.java, StandInGame::class.java.name)

    companion object {
        const val VERSION = "1.99.1"

        /** A second version, the same game; the Allavel Client's bundled build targets it. */
        const val CLIENT_VERSION = "1.98.1"
        val VERSIONS = listOf(VERSION, CLIENT_VERSION)

        /** A snapshot of the same game, listed after the releases. */
        const val SNAPSHOT = "99w01a"
        const val ASSET_INDEX = "standin"
        private const val RELEASED = "2024-01-01T00:00:00+00:00"

        private val mirrors: MutableMap<StubServer, Mirror> = Collections.synchronizedMap(WeakHashMap())

        /** The mirror that [server] serves (made on first use). */
        fun of(server: StubServer): Mirror = mirrors.getOrPut(server) { Mirror() }

        private fun type(id: String) = if (id == SNAPSHOT) "snapshot" else "release"

        /** A jar of the classes of [type]'s package, with [main] as its main class and the [extra] entries (path to bytes). */
        fun packageJar(type: Class<*>, main: String? = null, extra: Map<String, ByteArray> = emptyMap()): ByteArray {
            val classes = Paths.get(type.protectionDomain.codeSource.location.toURI())
            val root = if (classes.isDirectory()) classes else FileSystems.newFileSystem(classes).getPath("/")
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                main?.let { mainAttributes[Attributes.Name.MAIN_CLASS] = it }
            }
            val out = ByteArrayOutputStream()
            JarOutputStream(out, manifest).use { jar ->
                val own = root.resolve(type.packageName.replace('.', '/')).walk().filter { it.toString().endsWith(".class") }.sorted()
                    .associate { file: Path -> root.relativize(file).joinToString("/") to Files.readAllBytes(file) }
                for ((path, bytes) in own + extra) {
                    jar.putNextEntry(JarEntry(path))
                    jar.write(bytes)
                    jar.closeEntry()
                }
            }
            return out.toByteArray()
        }

        fun sha1(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun JsonObject.bytes(): ByteArray = toString().toByteArray()
    }
}

/** The game-file mirror: `GET /mirror/<upstream host>/<path>`. */
fun StubServer.installMirror() {
    val mirror = Mirror.of(this)
    route("GET", "/mirror/(.+)") { mirror.serve(it, it.groups[0]) }
}

/** Mojang's version manifest host (piston-meta), served from the same mirror: `GET /mojangMeta/<path>`. */
fun StubServer.installMojangMeta() {
    val mirror = Mirror.of(this)
    route("GET", "/mojangMeta/(.+)") { mirror.serve(it, "piston-meta.mojang.com/" + it.groups[0]) }
}
