// Stand-in (not part of the launcher) for GeyserMC's downloads API under `allavel.geyser.baseUrl`: the latest build
// of a project (geyser, floodgate) with one download per platform, and the download itself. Each project's jar for a
// platform is built here in memory (a plugin.yml naming it) and announced with the SHA-256 of those bytes.
package com.allavel.stubs

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class GeyserMc {
    /** The platforms each project is built for, as the API keys them. */
    val platforms = mapOf("geyser" to listOf("spigot", "fabric", "neoforge", "velocity"), "floodgate" to listOf("spigot", "velocity"))
    val version = "2.4.0"
    val build = 700

    private val jars = ConcurrentHashMap<Pair<String, String>, ByteArray>()

    /** The jar of [project] for [platform]. */
    fun jar(project: String, platform: String): ByteArray = jars.getOrPut(project to platform) {
        val name = project.replaceFirstChar { it.uppercase() } + "-" + platform.replaceFirstChar { it.uppercase() }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("plugin.yml"))
            zip.write("name: $name\nversion: $version-b$build\nmain: standin.$project.$platform\n".toByteArray())
            zip.closeEntry()
        }
        out.toByteArray()
    }

    fun fileName(project: String, platform: String) = "${project.replaceFirstChar { it.uppercase() }}-${platform.replaceFirstChar { it.uppercase() }}.jar"

    internal fun install(server: StubServer) {
        val latest = "/geyser/v2/projects/([^/]+)/versions/latest/builds/latest"
        server.route("GET", latest) { call ->
            val project = call.groups[0]
            val list = platforms[project] ?: return@route call.json("""{"error":"Project not found"}""", 404)
            call.json(buildJsonObject {
                put("project_id", project); put("version", version); put("build", build)
                putJsonObject("downloads") {
                    for (p in list) putJsonObject(p) { put("name", fileName(project, p)); put("sha256", McJars.hex("SHA-256", jar(project, p))) }
                }
            }.toString())
        }
        server.route("GET", "$latest/downloads/([^/]+)") { call ->
            val (project, platform) = call.groups
            if (platforms[project]?.contains(platform) != true) return@route call.json("""{"error":"Download not found"}""", 404)
            call.respond(200, jar(project, platform), "application/java-archive")
        }
    }

    companion object {
        private val all: MutableMap<StubServer, GeyserMc> = Collections.synchronizedMap(WeakHashMap())

        fun of(server: StubServer): GeyserMc = all.getOrPut(server) { GeyserMc() }
    }
}

/** GeyserMC: `GET /geyser/v2/projects/<project>/versions/latest/builds/latest[/downloads/<platform>]`. */
fun StubServer.installGeyser() = GeyserMc.of(this).install(this)
