// Stand-in (not part of the launcher) for the MCJars version API under `allavel.mcjars.baseUrl` (the server
// softwares, their Minecraft versions and builds that the local-server wizard and the server-pack builder read).
// It holds a small catalog of softwares, each with one build of each of the mirror's versions (Mirror.VERSIONS), Fabric
// one for each loader version the Fabric meta stand-in holds (FabricMetaApi.LOADERS, its project version); every build
// installs one file, the stand-in game server (gameserver/StandInServer.kt) packed into a jar of its version here and
// served by the mirror stand-in under its piston-data address, with the sizes and hashes computed from those bytes.
package com.allavel.stubs

import com.allavel.stubs.gameserver.StandInServer
import java.io.ByteArrayOutputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.isDirectory
import kotlin.io.path.walk
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class McJars(mirror: Mirror) {
    class Software(val id: String, val name: String, val group: String, val categories: List<String>)

    val softwares = listOf(
        Software("PAPER", "Paper", "recommended", listOf("plugins")),
        Software("VANILLA", "Vanilla", "established", emptyList()),
        Software("VELOCITY", "Velocity", "proxies", listOf("proxy")),
        Software("FABRIC", "Fabric", "modded", listOf("mods")),
    )

    /** The server jar every build of a version installs, by version, and where the mirror serves it. */
    val jars: Map<String, ByteArray> = Mirror.VERSIONS.associateWith(::serverJar)
    private val jarUrls = jars.mapValues { (_, jar) -> mirror.put("piston-data.mojang.com/v1/objects/${Mirror.sha1(jar)}/server.jar", jar) }

    private fun software(type: String): Software? = softwares.firstOrNull { it.id == type }

    /** The builds of [software] for [version]: Fabric's by loader version, oldest first; one for the others. */
    private fun builds(software: Software, version: String) =
        (if (software.id == "FABRIC") FabricMetaApi.LOADERS else listOf(null)).mapIndexed { i, loader -> build(software, version, loader, i + 1) }

    private fun build(software: Software, version: String, loader: String?, number: Int) = buildJsonObject {
        val jar = jars.getValue(version)
        put("id", (softwares.indexOf(software) + 1L) * 1000 + Mirror.VERSIONS.indexOf(version) * 100 + number)
        put("type", software.id)
        put("versionId", version)
        put("projectVersionId", loader)
        put("name", "#$number")
        put("experimental", false)
        putJsonArray("installation") {
            addJsonArray {
                addJsonObject {
                    put("type", "download"); put("url", jarUrls.getValue(version)); put("file", "server.jar"); put("size", jar.size)
                    put("sha256", hex("SHA-256", jar)); put("sha1", Mirror.sha1(jar))
                }
            }
        }
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/mcjars/api/v2/types") { call ->
            call.json(buildJsonObject {
                put("success", true)
                putJsonObject("types") {
                    for ((group, members) in softwares.groupBy { it.group }) putJsonObject(group) {
                        for (s in members) putJsonObject(s.id) {
                            put("name", s.name); put("icon", null as String?); put("description", "${s.name} server")
                            putJsonArray("categories") { s.categories.forEach { add(it) } }
                            put("experimental", false); put("deprecated", false)
                            putJsonObject("versions") { put("minecraft", Mirror.VERSIONS.size) }
                        }
                    }
                }
            }.toString())
        }
        server.route("GET", "/mcjars/api/v2/builds/([^/]+)") { call ->
            val software = software(call.groups[0]) ?: return@route call.notFound()
            call.json(buildJsonObject {
                put("success", true)
                // Oldest first, as MCJars lists them.
                putJsonObject("builds") {
                    for (version in Mirror.VERSIONS.reversed()) putJsonObject(version) {
                        put("type", "RELEASE"); put("supported", true); put("java", Runtime.version().feature()); put("builds", builds(software, version).size)
                    }
                }
            }.toString())
        }
        server.route("GET", "/mcjars/api/v1/builds/([^/]+)/([^/]+)/latest") { call ->
            val software = software(call.groups[0])?.takeIf { call.groups[1] in Mirror.VERSIONS } ?: return@route call.notFound()
            call.json(buildJsonObject { put("success", true); put("build", builds(software, call.groups[1]).last()) }.toString())
        }
        server.route("GET", "/mcjars/api/v1/builds/([^/]+)/([^/]+)") { call ->
            val software = software(call.groups[0])?.takeIf { call.groups[1] in Mirror.VERSIONS } ?: return@route call.notFound()
            call.json(buildJsonObject { put("success", true); put("builds", buildJsonArray { builds(software, call.groups[1]).forEach { add(it) } }) }.toString())
        }
    }

    private fun StubServer.Call.notFound() = json("""{"success":false,"errors":"Not found"}""", 404)

    companion object {
        private val all: MutableMap<StubServer, McJars> = Collections.synchronizedMap(WeakHashMap())

        fun of(server: StubServer): McJars = all.getOrPut(server) { McJars(Mirror.of(server)) }

        fun hex(algorithm: String, bytes: ByteArray): String =
            MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

        /** The stand-in server's classes of [version], run with `java -jar`: its main class, and the Kotlin library it needs. */
        private fun serverJar(version: String): ByteArray {
            val classes = Paths.get(StandInServer::class.java.protectionDomain.codeSource.location.toURI())
            val root = if (classes.isDirectory()) classes else FileSystems.newFileSystem(classes).getPath("/")
            val stdlib = Paths.get(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI())
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                mainAttributes[Attributes.Name.MAIN_CLASS] = StandInServer::class.java.name
                mainAttributes[Attributes.Name.CLASS_PATH] = stdlib.toUri().toString()
                mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = version
            }
            val out = ByteArrayOutputStream()
            JarOutputStream(out, manifest).use { jar ->
                val dir = StandInServer::class.java.packageName.replace('.', '/')
                root.resolve(dir).walk().filter { it.toString().endsWith(".class") }.sorted().forEach { file ->
                    jar.putNextEntry(JarEntry(root.relativize(file).joinToString("/")))
                    jar.write(Files.readAllBytes(file))
                    jar.closeEntry()
                }
            }
            return out.toByteArray()
        }
    }
}

/** MCJars: `GET /mcjars/api/v2/types`, `/api/v2/builds/<type>`, `/api/v1/builds/<type>/<version>[/latest]`. */
fun StubServer.installMcJars() = McJars.of(this).install(this)
