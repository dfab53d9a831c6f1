/*
 * Fetches server-software metadata from a remote version API over a shared Ktor HttpClient and
 * turns its JSON replies into ServerSoftware, SoftwareVersion and ServerBuild values. Each public
 * suspend call builds a URL from baseUrl, gets the body as text through fetch, then hands it to
 * the matching parse function in the companion object. Every parser reads the root object, runs
 * checkSuccess, requires one top-level key, and fills defaults for optional fields. The parsers
 * depend only on the input string, so they work without the network, while
 * requireAllowedDownloadUrl is a separate host check for download URLs.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import java.io.IOException
import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Client for the MCJars version API (https://versions.mcjars.app). */
class McJarsApi(
    private val http: HttpClient,
    private val baseUrl: String = BASE_URL,
) {
    /**
     * Stateless constants and parsers, callable without an instance.
     */
    companion object {
        /**
         * Default for the constructor's baseUrl, which the endpoint methods prefix to every path.
         */
        const val BASE_URL = "https://versions.mcjars.app"

        // Hosts that download URLs are allowed to point to.
        val ALLOWED_DOWNLOAD_HOSTS = setOf(
            "files.mcjars.app", "s3.mcjars.app",
            "versions.mcjars.app",
            "fill-data.papermc.io", "api.papermc.io",
            "launcher.mojang.com", "piston-data.mojang.com",
            "api.purpurmc.org",
            "repo.spongepowered.org",
            "maven.fabricmc.net", "meta.fabricmc.net",
            "maven.quiltmc.org",
            "maven.neoforged.net",
            "maven.minecraftforge.net", "files.minecraftforge.net",
        )

        /**
         * Returns the trimmed URL only if it parses as a URI with an https scheme in any case, no
         * user-info part, and a lowercase host in ALLOWED_DOWNLOAD_HOSTS. Otherwise it throws
         * IOException: an http URL gets the plain-https message, while an https URL on an unlisted
         * host gets the host message.
         */
        fun requireAllowedDownloadUrl(url: String): String {
            // A malformed string yields null instead of throwing URISyntaxException, so it falls
            // through to the plain-https error. A relative URI has a null scheme, which the
            // nullable equals treats as no match.
            val uri = runCatching { URI(url.trim()) }.getOrNull()
            if (uri != null && uri.scheme.equals("https", ignoreCase = true) && uri.rawUserInfo == null) {
                // host is null when the URI has no server part, and that also ends in the host
                // error.
                val host = uri.host?.lowercase()
                if (host != null && host in ALLOWED_DOWNLOAD_HOSTS) return url.trim()
                // Error text is capped at 200 characters so a long URL cannot flood the message.
                throw IOException("MCJars download host is not allowed: ${host ?: url.take(200)}")
            }
            throw IOException("MCJars download URL is not a plain https URL: ${url.take(200)}")
        }

        /**
         * Returns a primitive's text, or null when the key is missing, holds JSON null, or holds
         * an object or array.
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull

        /**
         * Only an explicit false fails. A missing or non-boolean success field passes. The message
         * uses errors when it is a primitive, otherwise the first 200 characters of the whole
         * root.
         */
        private fun checkSuccess(root: JsonObject) {
            if (root["success"]?.jsonPrimitive?.booleanOrNull == false) {
                val detail = root.str("errors") ?: root.toString().take(200)
                throw IOException("MCJars error: $detail")
            }
        }

        /**
         * Flattens a two-level object, group key to software id to details, into one list in which
         * each item keeps its group key. A missing name falls back to the id, missing flags to
         * false, and a missing minecraft count to 0. A group or entry that is not an object makes
         * jsonObject throw IllegalArgumentException, not IOException.
         */
        fun parseTypes(json: String): List<ServerSoftware> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            checkSuccess(root)
            val types = root["types"]?.jsonObject
                ?: throw IOException("MCJars types response has no 'types'")
            return types.flatMap { (group, grp) ->
                grp.jsonObject.map { (id, obj) ->
                    val o = obj.jsonObject
                    ServerSoftware(
                        id = id,
                        name = o.str("name") ?: id,
                        iconUrl = o.str("icon"),
                        description = o.str("description").orEmpty(),
                        categories = o["categories"]?.jsonArray
                            ?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty(),
                        group = group,
                        experimental = o["experimental"]?.jsonPrimitive?.booleanOrNull ?: false,
                        deprecated = o["deprecated"]?.jsonPrimitive?.booleanOrNull ?: false,
                        minecraftVersions = o["versions"]?.jsonObject?.get("minecraft")
                            ?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            }
        }

        /**
         * Maps each key under builds, a version id, to a SoftwareVersion. type defaults to RELEASE
         * and the build count to 0, and javaMajor stays null when it is absent or not an integer.
         * Keys arriving as a, b, c come out as c, b, a.
         */
        fun parseVersions(json: String): List<SoftwareVersion> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            checkSuccess(root)
            val builds = root["builds"]?.jsonObject
                ?: throw IOException("MCJars builds response has no 'builds'")
            return builds.map { (version, obj) ->
                val o = obj.jsonObject
                SoftwareVersion(
                    id = version,
                    type = o.str("type") ?: "RELEASE",
                    supported = o["supported"]?.jsonPrimitive?.booleanOrNull ?: false,
                    javaMajor = o["java"]?.jsonPrimitive?.intOrNull,
                    builds = o["builds"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.reversed()   // reverse the API's order
        }

        /**
         * Reads the single object under build, the shape returned by the latest-build endpoint.
         */
        fun parseBuild(json: String): ServerBuild {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            checkSuccess(root)
            val b = root["build"]?.jsonObject
                ?: throw IOException("MCJars build response has no 'build'")
            return parseBuildObject(b)
        }

        /**
         * Unlike parseVersions, builds must be an array of build objects here.
         */
        fun parseBuilds(json: String): List<ServerBuild> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            checkSuccess(root)
            val arr = root["builds"]?.jsonArray
                ?: throw IOException("MCJars builds response has no 'builds'")
            return arr.map { parseBuildObject(it.jsonObject) }
        }

        /**
         * installation is a list of groups, each a list of steps, and the nesting is kept. A
         * missing or unknown step type becomes Unsupported carrying the type, or ? when absent,
         * instead of failing the parse.
         */
        private fun parseBuildObject(b: JsonObject): ServerBuild {
            val installation = b["installation"]?.jsonArray?.map { group ->
                group.jsonArray.map { stepJson ->
                    val s = stepJson.jsonObject
                    when (val type = s.str("type")) {
                        "download" -> {
                            val url = s.str("url") ?: throw IOException("download step without url")
                            if (!url.startsWith("https://", ignoreCase = true))
                                throw IOException("MCJars download URL is not https: ${url.take(200)}")
                            // listOfNotNull keeps only the digests whose Checksum factory result
                            // is non-null.
                            InstallStep.Download(
                                url = url,
                                file = s.str("file") ?: throw IOException("download step without file"),
                                size = s["size"]?.jsonPrimitive?.longOrNull,
                                checksums = listOfNotNull(
                                    Checksum.sha256(s.str("sha256")),
                                    Checksum.sha1(s.str("sha1")),
                                    Checksum.sha512(s.str("sha512")),
                                ),
                            )
                        }
                        "unzip" -> InstallStep.Unzip(
                            file = s.str("file") ?: throw IOException("unzip step without file"),
                            location = s.str("location") ?: ".",
                        )
                        "remove" -> InstallStep.Remove(
                            s.str("location") ?: throw IOException("remove step without location"),
                        )
                        else -> InstallStep.Unsupported(type ?: "?")
                    }
                }
            }.orEmpty()
            // A missing or empty installation list throws IOException naming the build id, which
            // reads null when absent.
            if (installation.isEmpty())
                throw IOException("MCJars build ${b.str("id")} has no installation steps")
            // id defaults to 0 when missing or not a long. projectVersionId is the only string
            // left nullable.
            return ServerBuild(
                id = b["id"]?.jsonPrimitive?.longOrNull ?: 0L,
                type = b.str("type").orEmpty(),
                versionId = b.str("versionId").orEmpty(),
                projectVersionId = b.str("projectVersionId"),
                name = b.str("name").orEmpty(),
                experimental = b["experimental"]?.jsonPrimitive?.booleanOrNull ?: false,
                installation = installation,
            )
        }

        /** Java runtime component name for a Java major version. */
        fun javaComponent(major: Int): String = when (major) {
            // Majors without a named entry fall to the else branch, so 11 maps to adoptium-11.
            8 -> "jre-legacy"
            16 -> "java-runtime-alpha"
            17 -> "java-runtime-gamma"
            21 -> "java-runtime-delta"
            25 -> "java-runtime-epsilon"
            else -> "adoptium-$major"
        }
    }

    /** All server softwares supported by MCJars. */
    suspend fun types(): List<ServerSoftware> = parseTypes(fetch("$baseUrl/api/v2/types"))

    /** Versions available for a server type. */
    suspend fun versions(type: String): List<SoftwareVersion> =
        parseVersions(fetch("$baseUrl/api/v2/builds/${type.uppercase()}"))

    /** Latest build of type + Minecraft version. */
    suspend fun latestBuild(type: String, version: String): ServerBuild =
        parseBuild(fetch("$baseUrl/api/v1/builds/${type.uppercase()}/$version/latest"))

    /** All available builds for type + Minecraft version. */
    suspend fun builds(type: String, version: String): List<ServerBuild> =
        parseBuilds(fetch("$baseUrl/api/v1/builds/${type.uppercase()}/$version"))

    /**
     * Any exception from getText reaches the caller unchanged, since nothing here catches it.
     */
    private suspend fun fetch(url: String): String {
        return http.getText(url)
    }
}
