// Stand-in (not part of the launcher) for the Java runtime hosts that game/java/JavaRuntimeManager downloads from
// over https (served through [StandInStorage]): Mojang's java-runtime list on launchermeta.mojang.com (this machine's
// platform, naming the running JDK as the mirror's `java-runtime-standin` component and as Mojang's component for its
// major version), the runtime's file manifest there and its files on launcher.mojang.com; and Adoptium's
// `/v3/binary/latest/...` archive (a .tar.gz, packed once per machine and JDK). Both hold the running JVM's own
// java.home (its bin, conf and lib folders and release file, links followed), with sizes and sha1s computed from it.
package com.allavel.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters

object JavaRuntimes {
    private val home: Path = Path.of(System.getProperty("java.home")).toRealPath()
    private val major = Runtime.version().feature()

    /** The runtime's files: path inside the runtime -> the file on this machine. */
    private val files: Map<String, Path> by lazy {
        listOf("bin", "conf", "lib", "release").map(home::resolve).filter(Files::exists).flatMap { top ->
            if (Files.isDirectory(top)) top.walk(kotlin.io.path.PathWalkOption.FOLLOW_LINKS).filter { it.isRegularFile() }.toList() else listOf(top)
        }.associateBy { home.relativize(it).joinToString("/") }
    }
    private val sha1s: Map<String, String> by lazy { files.mapValues { (_, f) -> sha1(f) } }

    /** The file manifest, as Mojang's runtime manifests list a runtime. */
    private val manifest: ByteArray by lazy {
        buildJsonObject {
            putJsonObject("files") {
                // Links under the runtime are followed and listed as plain files, so this manifest
                // has no "link" entries, unlike Mojang's manifests, which list symbolic links that
                // way.
                files.keys.flatMap { name -> name.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.distinct()
                    .forEach { putJsonObject(it) { put("type", "directory") } }
                for ((name, file) in files) putJsonObject(name) {
                    put("type", "file"); put("executable", file.isExecutable())
                    // Each file gets only a raw download, while Mojang's manifests often add an
                    // lzma-compressed download beside it, so a client never meets one here.
                    putJsonObject("downloads") {
                        putJsonObject("raw") {
                            put("sha1", sha1s.getValue(name)); put("size", Files.size(file))
                            put("url", "https://launcher.mojang.com/v1/objects/${sha1s.getValue(name)}/${file.fileName}")
                        }
                    }
                }
            }
        }.toString().toByteArray()
    }

    /** The Adoptium-style archive: one top folder holding the runtime; made once per machine and JDK. */
    private val archive: Path by lazy {
        val key = "${Runtime.version()}-$home".hashCode().toUInt()
        val target = Path.of(System.getProperty("java.io.tmpdir"), "allavel-standin-jre-$major-$key.tar.gz")
        if (!Files.isRegularFile(target)) {
            val part = Files.createTempFile(target.parent, "standin-jre", ".part")
            val top = "jdk-${Runtime.version()}-jre"
            TarArchiveOutputStream(GzipCompressorOutputStream(Files.newOutputStream(part).buffered(), GzipParameters().apply { compressionLevel = 1 })).use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                for ((name, file) in files) {
                    tar.putArchiveEntry(TarArchiveEntry("$top/$name").apply { size = Files.size(file); mode = if (file.isExecutable()) "100755".toInt(8) else "100644".toInt(8) })
                    Files.copy(file, tar)
                    tar.closeArchiveEntry()
                }
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        }
        target
    }

    /** Mojang's key for this machine's platform, or null where Mojang publishes no runtimes. */
    private val platform: String? = run {
        val os = System.getProperty("os.name").lowercase()
        val arm = System.getProperty("os.arch") in setOf("aarch64", "arm64")
        val x86 = System.getProperty("os.arch") in setOf("x86", "i386", "i686")
        when {
            os.startsWith("windows") -> if (arm) "windows-arm64" else if (x86) "windows-x86" else "windows-x64"
            os.startsWith("mac") -> if (arm) "mac-os-arm64" else "mac-os"
            os.startsWith("linux") && !arm -> if (x86) "linux-i386" else "linux"
            else -> null
        }
    }
    private val components = listOf("java-runtime-standin") + when (major) {
        8 -> "jre-legacy"; 16 -> "java-runtime-alpha"; 17 -> "java-runtime-gamma"; 21 -> "java-runtime-delta"; 25 -> "java-runtime-epsilon"
        else -> "adoptium-$major"
    }

    private fun all(): String = buildJsonObject {
        // Only this machine's platform key is written, and none at all where platform is null,
        // whereas Mojang's list names every platform at once.
        platform?.let { key ->
            putJsonObject(key) {
                for (component in components) put(component, buildJsonArray {
                    add(buildJsonObject {
                        putJsonObject("manifest") {
                            put("sha1", sha1(manifest)); put("size", manifest.size)
                            put("url", "https://launchermeta.mojang.com/v1/packages/${sha1(manifest)}/manifest.json")
                        }
                        putJsonObject("version") { put("name", Runtime.version().toString()); put("released", "2024-01-01T00:00:00+00:00") }
                    })
                })
            }
        }
    }.toString()

    private fun stream(call: StubServer.Call, file: Path, type: String) {
        call.exchange.responseHeaders.add("Content-Type", type)
        call.exchange.sendResponseHeaders(200, Files.size(file))
        call.exchange.responseBody.use { Files.copy(file, it) }
    }

    private fun notFound(call: StubServer.Call) = call.json("""{"error":"not_found"}""", 404)

    internal fun install() {
        StandInStorage.serve("launchermeta.mojang.com") { call ->
            val path = call.exchange.requestURI.rawPath
            when {
                path.matches(Regex("/v1/products/java-runtime/[0-9a-f]+/all.json")) -> call.json(all())
                path == "/v1/packages/${sha1(manifest)}/manifest.json" -> call.respond(200, manifest)
                else -> notFound(call)
            }
        }
        StandInStorage.serve("launcher.mojang.com") { call ->
            val (sha1, name) = Regex("/v1/objects/([0-9a-f]{40})/([^/]+)").matchEntire(call.exchange.requestURI.rawPath)?.destructured
                ?: return@serve notFound(call)
            val file = sha1s.entries.firstOrNull { it.value == sha1 && files.getValue(it.key).fileName.toString() == name }
                ?.let { files.getValue(it.key) } ?: return@serve notFound(call)
            stream(call, file, "application/octet-stream")
        }
        StandInStorage.serve("api.adoptium.net") { call ->
            val wanted = Regex("/v3/binary/latest/(\\d+)/ga/[^/]+/[^/]+/jre/hotspot/normal/eclipse").matchEntire(call.exchange.requestURI.rawPath)
            // The os and arch segments are matched but ignored, so every platform gets this
            // machine's JDK as a .tar.gz sent with 200. Adoptium instead answers with a redirect
            // to the build for the named platform, which is a .zip on Windows.
            if (wanted?.groupValues?.get(1) != "$major") return@serve notFound(call)
            stream(call, archive, "application/gzip")
        }
    }

    private fun sha1(file: Path): String = Files.newInputStream(file).use { input ->
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(1 shl 16)
        while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha1(bytes: ByteArray): String = Mirror.sha1(bytes)
}

fun StubServer.installJavaRuntimes() = JavaRuntimes.install()
