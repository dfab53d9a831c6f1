package com.allavel.launcher.features.hosting.extras

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.PropertiesDocument
import com.allavel.launcher.features.hosting.share.ShareController
import com.allavel.launcher.features.hosting.share.ShareException
import com.allavel.launcher.features.hosting.share.ShareKind
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Wires crossplay (GeyserMC) and proximity voice (Simple Voice Chat) into locally hosted
 * servers, and reports their status in a single shape for the UI.
 *
 * Each extra gets its own local UDP port and its own relay share.
 */
public class ServerExtras(
    internal val local: LocalServerManager,
    private val share: ShareController,
    private val http: HttpClient,
    private val downloader: Downloader,
    private val modrinth: ModrinthClient,
    private val gameDir: (instanceId: String) -> Path,
    dataDir: Path,
    /** Whether an account is signed in (relay sharing needs one). */
    private val signedIn: () -> Boolean,
    /** Whether the relay in use is the launcher's own. */
    private val usesAllavelRelay: () -> Boolean,
    private val geyserApi: String = GEYSER_API,
) {
    private val log = LoggerFactory.getLogger(ServerExtras::class.java)
    private val instanceVoice = JsonFileStore<Map<String, UdpExtra>>(
        file = dataDir.resolve("voice-instances.json"),
        serializer = MapSerializer(String.serializer(), UdpExtra.serializer()),
        json = launcherJson,
    ) { emptyMap() }

    public fun crossplay(server: LocalServer): ExtraStatus = status(server.bedrock, bedrock = true)
    public fun voice(server: LocalServer): ExtraStatus = status(server.voice, bedrock = false)
    public fun instanceVoice(instanceId: String): ExtraStatus = status(instanceVoice.value[instanceId], bedrock = false)

    internal fun status(extra: UdpExtra?, bedrock: Boolean): ExtraStatus {
        if (extra == null) return ExtraStatus(on = false)
        // Without a share id there is no tunnel, so the status is enabled with no address and
        // offline.
        val tunnel = extra.shareId?.let { share.tunnelOf(it) }
        // Only the relay's dedicated address is handed out.
        val address = tunnel?.addresses?.firstOrNull { it.kind == "dedicated" }?.address
        return ExtraStatus(
            on = true,
            localPort = extra.localPort,
            address = address,
            online = tunnel?.online ?: false,
        )
    }

    private fun requireRelay() {
        // The relay check runs before the sign-in check, so a foreign relay reports that error
        // even when nobody is signed in.
        if (!usesAllavelRelay()) throw UserFacingException(UiText.of(ExtrasStrings.needsAllavelRelay))
        if (!signedIn()) throw UserFacingException(UiText.of(ExtrasStrings.needsAccount))
    }

    private fun platformOf(server: LocalServer): ExtraPlatform =
        ExtraPlatform.of(server.software)
            ?: throw UserFacingException(UiText.of(ExtrasStrings.unsupportedSoftware, server.softwareName))

    /**
     * Turns crossplay on or off for [serverId].
     *
     * Enabling installs Geyser (and Floodgate when available), writes Geyser's config, and opens
     * a relay share for the Bedrock port.
     */
    public suspend fun setCrossplay(serverId: String, on: Boolean): Unit = withContext(Dispatchers.IO) {
        // A missing server throws a plain exception, not a user-facing one.
        val server = local.get(serverId) ?: throw NoSuchElementException("Server $serverId")
        val dir = local.serverDir(serverId)

        // Turning off needs no supported platform. Unknown software just skips the jar step, but
        // its share and record are still cleared.
        if (!on) {
            // Turning it off only disables the jars; enabling again re-enables them.
            ExtraPlatform.of(server.software)?.let { platform ->
                disableJars(dir.resolve(platform.folder)) {
                    it.startsWith("geyser") || it.startsWith("floodgate")
                }
            }
            server.bedrock?.shareId?.let { removeShare(it) }
            local.update(serverId) { it.copy(bedrock = null) }
            return@withContext
        }

        requireRelay()
        val platform = platformOf(server)
        if (!platform.supportsGeyser) {
            throw UserFacingException(UiText.of(ExtrasStrings.geyserUnsupported, server.softwareName))
        }

        val folder = dir.resolve(platform.folder)
        // This is needed before ensureJar lists the folder.
        Files.createDirectories(folder)

        ensureJar(folder, prefix = "geyser") { geyserJar("geyser", platform, folder) }
        // Floodgate is optional and can be unavailable for some platforms.
        // Geyser alone still gives Bedrock devices a working door.
        val floodgateReady = runCatching {
            ensureJar(folder, prefix = "floodgate") { geyserJar("floodgate", platform, folder) }
        }.onFailure { cause ->
            log.warn("Floodgate is not available for {}: {}", platform, cause.toString())
        }.isSuccess
        // Geyser's Fabric build needs Fabric API; a failure here is not swallowed.
        if (platform == ExtraPlatform.FABRIC) ensureFabricApi(folder, server.minecraftVersion)

        // A stored port is reused, so enabling again keeps the same port and the same share.
        // Turning off clears the record, so the next enable probes for a port afresh.
        val port = server.bedrock?.localPort ?: freeUdpPort(BEDROCK_PORTS, usedPorts())
        writeGeyserConfig(dir.resolve(platform.geyserConfigDir).resolve("config.yml"), port, floodgateReady)

        val shareId = ensureShare(
            existing = server.bedrock?.shareId,
            kind = ShareKind.BEDROCK,
            port = port,
            title = "${server.name} (Bedrock)".take(64),
            purpose = "crossplay:$serverId",
        )
        // The record is saved only after the share exists. If the share fails, the jars and config
        // stay on disk, but no bedrock extra is recorded.
        local.update(serverId) { it.copy(bedrock = UdpExtra(port, shareId)) }
    }

    /**
     * Writes only the keys crossplay needs into Geyser's config; every other key of an existing
     * file is kept.
     */
    internal fun writeGeyserConfig(file: Path, port: Int, floodgate: Boolean) {
        Files.createDirectories(file.parent)
        var text = if (Files.isRegularFile(file)) Files.readString(file) else ""

        text = ConfigLines.setYaml(text, "bedrock", "port", port.toString())
        // Keep the chosen port instead of copying the Java server's.
        text = ConfigLines.setYaml(text, "bedrock", "clone-remote-port", "false")

        // Use the "java" section when the file has one, else "remote".
        val javaSection = if (Regex("(?m)^java:\\s*$").containsMatchIn(text)) "java" else "remote"
        text = ConfigLines.setYaml(text, javaSection, "auth-type", if (floodgate) "floodgate" else "online")

        // When no file existed, the result holds only the keys set above.
        Files.writeString(file, text)
    }

    /** Downloads the latest build of [project] for [platform] into [folder], verified by the sha256 the API gives. */
    internal suspend fun geyserJar(project: String, platform: ExtraPlatform, folder: Path): Path {
        // This fetches the latest build of the latest version. The jar itself is fetched from this
        // same path plus /downloads/<platform key>.
        val base = "$geyserApi/v2/projects/$project/versions/latest/builds/latest"
        val response = http.get(base)
        if (response.status.value != 200) throw IOException("GeyserMC $project: HTTP ${response.status.value}")

        // A body that is not a JSON object ends up in the "no build" IOException below.
        val builds = launcherJson.parseToJsonElement(response.bodyAsText()) as? JsonObject
        val download = (builds?.get("downloads") as? JsonObject)?.get(platform.geyser) as? JsonObject
            ?: throw IOException("GeyserMC has no $project build for ${platform.geyser}")

        // The API's file name is used only if it is a safe .jar name. Otherwise the fallback still
        // starts with the project name, so ensureJar's prefix check finds it later.
        val name = (download["name"] as? JsonPrimitive)?.content
            ?.takeIf { SafePaths.isSafeFileName(it) && it.endsWith(".jar") }
            ?: "$project-${platform.geyser}.jar"
        val sha256 = (download["sha256"] as? JsonPrimitive)?.content
        val target = folder.resolve(name)
        downloader.download(
            DownloadRequest("$base/downloads/${platform.geyser}", target, Checksum.sha256(sha256)),
        )
        return target
    }

    /**
     * Turns voice on or off for [serverId]. Enabling installs Simple Voice Chat for the
     * platform, picks a free UDP port, opens a relay share for it and writes the share's
     * address into the mod's config as `voice_host`.
     */
    public suspend fun setVoice(serverId: String, on: Boolean): Unit = withContext(Dispatchers.IO) {
        val server = local.get(serverId) ?: throw NoSuchElementException("Server $serverId")
        val dir = local.serverDir(serverId)

        if (!on) {
            ExtraPlatform.of(server.software)?.let { platform ->
                disableJars(dir.resolve(platform.folder)) { it.startsWith("voicechat") }
            }
            server.voice?.shareId?.let { removeShare(it) }
            local.update(serverId) { it.copy(voice = null) }
            return@withContext
        }

        requireRelay()
        val platform = platformOf(server)

        val folder = dir.resolve(platform.folder)
        installVoice(folder, platform.voiceLoaders, server.minecraftVersion)
        // Install before opening a share, so nothing is advertised for a mod that could not be installed.
        if (platform == ExtraPlatform.FABRIC || platform == ExtraPlatform.QUILT) {
            ensureFabricApi(folder, server.minecraftVersion)
        }

        val port = server.voice?.localPort ?: freeUdpPort(VOICE_PORTS, usedPorts())
        val shareId = ensureShare(
            existing = server.voice?.shareId,
            kind = ShareKind.UDP,
            port = port,
            title = "${server.name} (voice)".take(64),
            purpose = "voice:$serverId",
        )
        local.update(serverId) { it.copy(voice = UdpExtra(port, shareId)) }
        // The address is null when the tunnel is missing or has no dedicated address. In that case
        // voice_host keeps its old value until refreshVoiceHost runs.
        writeVoiceConfig(dir.resolve(platform.voiceConfig), port, status(UdpExtra(port, shareId), bedrock = false).address)
    }

    /** Rewrites a hosted server's voice config so `voice_host` follows its relay share's current address. */
    public suspend fun refreshVoiceHost(server: LocalServer): Unit = withContext(Dispatchers.IO) {
        val extra = server.voice ?: return@withContext
        val platform = ExtraPlatform.of(server.software) ?: return@withContext
        writeVoiceConfig(
            local.serverDir(server.id).resolve(platform.voiceConfig),
            extra.localPort,
            status(extra, bedrock = false).address,
        )
    }

    /**
     * Turns voice on or off for one of the user's own instances, installing the mod into the
     * instance's `mods` folder.
     */
    public suspend fun setInstanceVoice(
        instanceId: String,
        loader: String,
        minecraftVersion: String,
        title: String,
        on: Boolean,
    ): Unit = withContext(Dispatchers.IO) {
        val dir = gameDir(instanceId)
        val current = instanceVoice.value[instanceId]

        // Turning off never checks the relay or sign-in, so an extra can be removed while signed
        // out.
        if (!on) {
            disableJars(dir.resolve("mods")) { it.startsWith("voicechat") }
            current?.shareId?.let { removeShare(it) }
            // Dropping the entry frees its port for usedPorts.
            instanceVoice.update { it - instanceId }
            return@withContext
        }

        requireRelay()
        // The loader is matched case-insensitively. Quilt also accepts Fabric builds, and any
        // other loader is refused after the relay checks have passed.
        val loaders = when (loader.lowercase()) {
            "fabric" -> listOf("fabric")
            "quilt" -> listOf("quilt", "fabric")
            "forge" -> listOf("forge")
            "neoforge" -> listOf("neoforge")
            else -> throw UserFacingException(UiText.of(ExtrasStrings.voiceNeedsLoader))
        }
        val mods = dir.resolve("mods")
        installVoice(mods, loaders, minecraftVersion)
        if (loader.equals("fabric", true) || loader.equals("quilt", true)) {
            ensureFabricApi(mods, minecraftVersion)
        }

        val port = current?.localPort ?: freeUdpPort(VOICE_PORTS, usedPorts())
        val shareId = ensureShare(
            existing = current?.shareId,
            kind = ShareKind.UDP,
            port = port,
            title = "$title (voice)".take(64),
            purpose = "voice-instance:$instanceId",
        )
        instanceVoice.update { it + (instanceId to UdpExtra(port, shareId)) }
        writeVoiceConfig(
            dir.resolve("config/voicechat/voicechat-server.properties"),
            port,
            status(UdpExtra(port, shareId), bedrock = false).address,
        )
    }

    /** Rewrites a user instance's voice config with its share's current address. */
    public suspend fun refreshInstanceVoice(instanceId: String): Unit = withContext(Dispatchers.IO) {
        val extra = instanceVoice.value[instanceId] ?: return@withContext
        writeVoiceConfig(
            gameDir(instanceId).resolve("config/voicechat/voicechat-server.properties"),
            extra.localPort,
            status(extra, bedrock = false).address,
        )
    }

    /**
     * Writes the voice config at [file]. Only the two keys this feature owns (`port`,
     * `voice_host`) are touched; everything else in an existing file is kept.
     */
    internal fun writeVoiceConfig(file: Path, port: Int, relayAddress: String?) {
        Files.createDirectories(file.parent)
        // A missing file starts as an empty document, so it ends up holding only port and possibly
        // voice_host.
        val doc = if (Files.isRegularFile(file)) PropertiesDocument.read(file) else PropertiesDocument.parse("")
        doc.set("port", port.toString())
        // `voice_host` is only written when there is a relay address; otherwise the existing value stays.
        if (relayAddress != null) doc.set("voice_host", relayAddress)
        doc.save(file)
    }

    private suspend fun installVoice(folder: Path, loaders: List<String>, minecraftVersion: String) {
        Files.createDirectories(folder)
        ensureJar(folder, prefix = "voicechat") {
            val versions = modrinth.versions(VOICE_PROJECT, loaders, listOf(minecraftVersion))
            // A release is preferred. Failing that, the first returned version of any type is
            // taken.
            val version = versions.firstOrNull { it.versionType == "release" } ?: versions.firstOrNull()
                ?: throw UserFacingException(UiText.of(ExtrasStrings.voiceUnavailable, minecraftVersion))
            val file = version.primaryFile
                ?: throw UserFacingException(UiText.of(ExtrasStrings.voiceUnavailable, minecraftVersion))
            require(SafePaths.isSafeFileName(file.filename) && file.filename.endsWith(".jar")) {
                "Unexpected file name ${file.filename.take(80)}"
            }
            folder.resolve(file.filename).also { target ->
                downloader.download(
                    DownloadRequest(file.url, target, Checksum.sha1(file.hashes.sha1), file.size.takeIf { it > 0 }),
                )
            }
        }
    }

    /** Makes sure Fabric API is in [folder], installing the build for [minecraftVersion] if needed. */
    private suspend fun ensureFabricApi(folder: Path, minecraftVersion: String) {
        ensureJar(folder, prefix = "fabric-api") {
            // Unlike voice, the first returned version is taken whatever its type.
            val version = modrinth.versions(FABRIC_API, listOf("fabric"), listOf(minecraftVersion)).firstOrNull()
                ?: throw UserFacingException(UiText.of(ExtrasStrings.fabricApiMissing, minecraftVersion))
            val file = version.primaryFile
                ?: throw UserFacingException(UiText.of(ExtrasStrings.fabricApiMissing, minecraftVersion))
            require(SafePaths.isSafeFileName(file.filename)) { "Unexpected file name" }
            folder.resolve(file.filename).also { path ->
                downloader.download(DownloadRequest(file.url, path, Checksum.sha1(file.hashes.sha1)))
            }
        }
    }

    /**
     * Returns the enabled jar for [prefix], re-enabling a disabled one or running [install]
     * when there is none. A jar already on disk is kept whatever its version.
     */
    private suspend fun ensureJar(folder: Path, prefix: String, install: suspend () -> Path): Path {
        // Files.list throws when the folder does not exist, so every caller creates the folder
        // before this runs. The prefix is compared case-insensitively, but the ".jar" suffix is
        // compared case-sensitively.
        val all = Files.list(folder).use { it.toList() }
        all.firstOrNull { it.name.lowercase().startsWith(prefix) && it.name.endsWith(".jar") }
            ?.let { return it }
        // An enabled jar is looked for first, so a disabled copy lying beside an enabled one stays
        // disabled.
        all.firstOrNull { it.name.lowercase().startsWith(prefix) && it.name.endsWith(".jar.disabled") }
            ?.let { disabled ->
                val jar = disabled.resolveSibling(disabled.name.removeSuffix(".disabled"))
                Files.move(disabled, jar)
                return jar
            }
        return install()
    }

    /** Renames matching jars to `.jar.disabled` instead of deleting them. */
    private fun disableJars(folder: Path, match: (String) -> Boolean) {
        if (!Files.isDirectory(folder)) return
        // The predicate receives the lowercased file name, so the prefixes given to it must be
        // lowercase.
        Files.list(folder).use { it.toList() }
            .filter { it.name.endsWith(".jar") && match(it.name.lowercase()) }
            .forEach { Files.move(it, it.resolveSibling("${it.name}.disabled")) }
    }

    /**
     * Reuses [existing] when it still matches [kind] and [port], resuming it if paused;
     * otherwise opens a new share.
     */
    private suspend fun ensureShare(
        existing: String?,
        kind: com.allavel.launcher.features.hosting.share.ShareKind,
        port: Int,
        title: String,
        purpose: String,
    ): String {
        share.start()
        val reusable = existing?.let { share.shareOf(it) }
            ?.takeIf { it.kind == kind && it.port == port && !it.anonymous }
        if (reusable != null) {
            if (reusable.paused) share.setPaused(reusable.id, false)
            return reusable.id
        }
        return try {
            // The relay forwards to the extra's port on loopback, where the Java server or mod
            // listens.
            share.share(kind, "127.0.0.1", port, title, null, purpose).id
        } catch (failure: ShareException) {
            // The relay's reason for refusing is shown to the user.
            throw UserFacingException(failure.error.text)
        }
    }

    private suspend fun removeShare(id: String) {
        // A failed removal is only logged, so turning off still clears the stored state.
        runCatching { share.remove(id) }.onFailure {
            log.warn("Could not remove relay share {}: {}", id, it.toString())
        }
    }

    /** Ports already taken by any server's or instance's extras, so two of them never collide. */
    private fun usedPorts(): Set<Int> = buildSet {
        // This includes the server being configured, so a newly picked port never equals one of
        // its own existing extras.
        local.servers.value.forEach { s ->
            s.bedrock?.let { add(it.localPort) }
            s.voice?.let { add(it.localPort) }
        }
        // Instance voice ports live in a separate store, but they still have to be excluded here.
        instanceVoice.value.values.forEach { add(it.localPort) }
    }

    companion object {
        /** GeyserMC's downloads API. */
        const val GEYSER_API = "https://download.geysermc.org"
        /**
         * Both ranges are inclusive, so each offers 101 ports. 19132 is Bedrock's default port.
         */
        val BEDROCK_PORTS = 19132..19232
        val VOICE_PORTS = 24454..24554
        /** Modrinth project of Simple Voice Chat. */
        const val VOICE_PROJECT = "simple-voice-chat"
        /** Modrinth project id of Fabric API. */
        const val FABRIC_API = "P7dR8mSH"

        /**
         * The first port in [range] that is not in [used] and that can actually be bound for UDP
         * on the wildcard address.
         */
        fun freeUdpPort(range: IntRange, used: Set<Int>): Int {
            for (port in range) {
                if (port in used) continue
                val bound = runCatching {
                    // An unbound socket is made first so that address reuse can be turned off
                    // before binding. With reuse off, a port that another socket already holds
                    // fails to bind and is skipped.
                    DatagramSocket(null).use {
                        it.reuseAddress = false
                        it.bind(InetSocketAddress(port))
                    }
                }.isSuccess
                // The probe socket is closed as soon as the bind succeeds, so the port is only
                // checked, never held. Something else can still take it before the share or mod
                // uses it.
                if (bound) return port
            }
            // Reached only when every port in the range is either recorded in used or cannot be
            // bound.
            throw UserFacingException(UiText.of(ExtrasStrings.noFreePort, range.first, range.last))
        }
    }
}
