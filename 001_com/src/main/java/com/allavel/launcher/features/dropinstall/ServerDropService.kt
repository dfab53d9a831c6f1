package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.FileDigests
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.mods.ServerMods
import com.allavel.launcher.features.hosting.mods.ServerRunningException
import com.allavel.launcher.features.hosting.plugins.LocalPluginFolder
import com.allavel.launcher.features.hosting.plugins.PluginPlatform
import com.allavel.launcher.features.serverpacks.JarMetadata
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * The drop-install destination of a local **server**: its `mods/` or its
 * `plugins/` folder. See [DropInstallService] for the instance side.
 *
 * A mod gets a free name via [DropInstallService.freeName]; a plugin keeps its
 * name and replaces a jar of the same name.
 */
@Suppress("ReturnCount") // the flow is a linear drop pipeline, not nested branching
class ServerDropService(
  private val services: AppServices,
) {

  private val log = LoggerFactory.getLogger(ServerDropService::class.java)

  /** SHA-1 and SHA-512 of dropped and installed files. */
  private val digests = FileDigests()

  companion object {
    fun taskKey(serverId: String): String = "drop-install:server:$serverId"

    fun of(services: AppServices): ServerDropService =
      services.feature(ServerDropService::class) { ServerDropService(services) }
  }

  /**
   * Reads [paths] and matches them against what [server] runs: mods onto Modrinth,
   * plugins by the API they declare, each jar against what the folder already holds.
   */
  @Suppress("CyclomaticComplexMethod") // sequential drop analysis, not nested logic
  suspend fun analyze(server: LocalServer, paths: List<Path>): DropAnalysis {
    val kind = ServerContentType.of(server)
    val detected = withContext(Dispatchers.IO) { DropDetector.detectAll(paths) }
    val dir = services.hosting.local.serverDir(server.id)
    val content = ServerMods.of(services)

    // The sha1s already in the target folder.
    val existing =
      withContext(Dispatchers.IO) {
        when (kind) {
          is ServerContentType.Plugins ->
            listOf("plugins", "plugins/disabled")
              .flatMap { sub ->
                val folder = dir.resolve(sub)
                if (Files.isDirectory(folder)) {
                  Files
                    .list(folder)
                    .use { stream -> stream.toList() }
                    .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                    .map { file -> digests.of(file).sha1.lowercase() }
                } else {
                  emptyList()
                }
              }.toSet()

          is ServerContentType.Mods ->
            content.content
              .scan(server.id, kinds = listOf(ContentKind.MODS))
              .files
              .mapNotNullTo(HashSet()) { file -> file.sha1?.lowercase() }

          ServerContentType.Neither -> emptySet()
        }
      }

    // This spans the whole drop. The first copy of a file is processed normally, and later copies
    // with the same sha1 become DUPLICATE with no target.
    val seen = mutableSetOf<String>()
    val items =
      withContext(Dispatchers.IO) {
        detected.mapIndexed { index, found ->
          val base = DropItem(index = index, detected = found, status = ItemStatus.REJECTED)
          // A file the detector could not read stays REJECTED without a rejection reason.
          if (!found.ok) return@mapIndexed base

          val reject = base.copy(rejection = DropRejection.NOT_FOR_SERVER)
          val target: Path
          val relativePath: String
          when {
            kind is ServerContentType.Plugins && found.kind == DropKind.PLUGIN -> {
              target = dir.resolve("plugins")
              relativePath = "plugins"
            }

            kind is ServerContentType.Mods && found.kind == DropKind.MOD -> {
              target = content.content.folder(server.id, ContentKind.MODS)
              relativePath = "mods"
            }

            else -> return@mapIndexed reject
          }

          val sha = digests.of(found.source)
          val sha1 = sha.sha1.lowercase()
          // The same file twice — into one server it is a copy, not a decision.
          if (!seen.add(sha1)) return@mapIndexed DropItem(index, found, ItemStatus.DUPLICATE, sha1 = sha1)

          val warnings = mutableListOf<UiText>()
          when (kind) {
            is ServerContentType.Plugins -> {
              pluginWarning(found.plugin, kind.platform, server)?.let { warnings += it }
            }

            is ServerContentType.Mods -> {
              warnings +=
                DropInstallService.of(services).modWarnings(found, kind.target.instance)
              // A client-only mod is still offered, only with a warning.
              if (JarMetadata.read(found.source).clientOnly) {
                warnings += UiText.of(DropInstallStrings.clientOnly)
              }
            }

            ServerContentType.Neither -> {}
          }

          // A plugin keeps its name and replaces a jar of the same name; a mod gets
          // a free name, so it never lands on another mod.
          val name =
            if (kind is ServerContentType.Plugins) found.name else DropInstallService.freeName(target, found.name)
          // This is checked against the dropped name, which is also the name a plugin keeps.
          val replaces = kind is ServerContentType.Plugins && Files.exists(target.resolve(found.name))

          val status =
            when {
              // A jar already present, enabled or in plugins/disabled, is marked INSTALLED rather
              // than rejected, whatever name it has there.
              sha1 in existing -> ItemStatus.INSTALLED
              else -> ItemStatus.READY
            }
          DropItem(
            index = index,
            detected = found,
            status = status,
            targetDir = target,
            targetName = name,
            destination = "$relativePath/$name",
            warnings = warnings,
            notes = if (replaces) listOf(UiText.of(DropInstallStrings.replaces, found.name)) else emptyList(),
            sha1 = sha1,
            sha512 = sha.sha512.lowercase(),
          )
        }
      }

    // Only mods are looked up. Plugin items keep identified unset.
    val resolved = if (kind is ServerContentType.Mods) identify(items) else items
    val active =
      services.hosting.local.runtime(server.id).state.value.isActive
    return DropAnalysis(
      destination = DropDestination.ToServer(server.id),
      targetName = server.name,
      items = resolved,
      serverRunning = active,
    )
  }

  /**
   * Checks the API a plugin jar names against the platform the server runs.
   * A mismatch is no gate, only a warning; `null` when it fits.
   */
  private fun pluginWarning(
    detectedApi: PluginApi?,
    platform: PluginPlatform,
    server: LocalServer,
  ): UiText? {
    val matches =
      when (detectedApi) {
        // A jar that declares no API gets no warning.
        null -> {
          true
        }

        PluginApi.BUKKIT -> {
          // Everything at or above Bukkit — Spigot, Paper, Purpur, Folia — is fine. Only
          // a proxy has none.
          platform !in setOf(PluginPlatform.VELOCITY, PluginPlatform.BUNGEECORD)
        }

        PluginApi.PAPER -> {
          platform in setOf(PluginPlatform.PAPER, PluginPlatform.PURPUR, PluginPlatform.FOLIA)
        }

        PluginApi.BUNGEE -> {
          platform == PluginPlatform.BUNGEECORD
        }

        PluginApi.VELOCITY -> {
          platform == PluginPlatform.VELOCITY
        }
      }
    // From here on detectedApi is non-null, because the null branch always matches.
    if (matches) return null
    return UiText.of(
      DropInstallStrings.wrongPluginPlatform,
      detectedApi!!.label,
      server.softwareName,
    )
  }

  /**
   * Looks up the ready server mods on Modrinth by hash. If the lookup fails,
   * the items are returned unidentified.
   */
  @Suppress("TooGenericExceptionCaught") // a lookup can fail on many ways; scanning must not
  private suspend fun identify(items: List<DropItem>): List<DropItem> {
    // INSTALLED, DUPLICATE and REJECTED items are never sent to the lookup.
    val candidates = items.filter { it.status == ItemStatus.READY && it.sha1 != null }
    if (candidates.isEmpty()) return items
    val source =
      ServerMods
        .of(services)
        .content
        .source(ContentProvider.MODRINTH)
    val refs =
      try {
        source
          .identify(
            candidates.map { item ->
              ContentFile(
                kind = ContentKind.MODS,
                path = item.detected.source,
                baseName = item.detected.name,
                enabled = true,
                size = item.detected.size,
                sha1 = item.sha1,
                sha512 = item.sha512,
              )
            },
          )
      } catch (e: CancellationException) {
        // Cancellation must propagate. Any other error only skips identification.
        throw e
      } catch (e: Exception) {
        log.info("Modrinth lookup of dropped server mods failed: {}", e.toString())
        return items
      }

    return items.map { item ->
      val ref = refs[item.sha1] ?: return@map item
      item.copy(identified = Identified(ContentProvider.MODRINTH, ref, null))
    }
  }

  /**
   * Installs the ticked items on a background task. Returns the task, or `null`
   * when there is nothing to install.
   */
  fun install(
    server: LocalServer,
    analysis: DropAnalysis,
    choice: DropChoice,
  ): Job? {
    // An item must be both ticked and installable. Ticked rejected or duplicate items are dropped
    // here.
    val chosen = analysis.items.filter { it.index in choice.checked && it.installable }
    if (chosen.isEmpty()) return null

    return services.tasks.launch(
      key = taskKey(server.id),
      group = "content",
      title = UiText.of(DropInstallStrings.installingInto, chosen.size, server.name),
    ) {
      val result = installNow(server, chosen)
      TaskDone(result.summary(server.name))
    }
  }

  /**
   * Validates, copies, scans. A running server is refused with [ServerRunningException].
   */
  @Suppress("TooGenericExceptionCaught") // install best-effort: one bad file must not sink the rest
  suspend fun installNow(
    server: LocalServer,
    items: List<DropItem>,
  ): DropInstallService.Result {
    // The check runs before any file is touched, so a running server gets no partial install.
    if (services.hosting.local.runtime(server.id).state.value.isActive) {
      throw ServerRunningException()
    }

    val kind = ServerContentType.of(server)
    val content = ServerMods.of(services)
    val installed = mutableListOf<Path>()
    val failures = mutableListOf<Pair<String, UiText>>()
    val known = mutableListOf<KnownFile>()

    for (item in items) {
      try {
        val dest =
          withContext(Dispatchers.IO) {
            // An item without a target (rejected or duplicate) throws here. The catch below
            // records it as a failure for that item only.
            val target = item.targetDir!!
            Files.createDirectories(target)

            // The jar is first copied under a hidden, per-call temporary name in the target
            // folder, so a half-written copy never carries the final name and the later move stays
            // on one filesystem.
            val temp = target.resolve(".allavel-drop-${System.nanoTime()}.part")
            try {
              Files.copy(item.detected.source, temp, StandardCopyOption.REPLACE_EXISTING)

              if (item.sha1 != null) {
                // The copy is hashed again and compared with the analysis-time sha1. A source
                // changed or replaced since the drop fails this one item instead of installing
                // unchecked bytes.
                val arrived = digests.of(temp).sha1.lowercase()
                if (arrived != item.sha1) {
                  throw UserFacingException(UiText.of(DropInstallStrings.changedSinceDrop, item.detected.name))
                }
              }

              when (kind) {
                is ServerContentType.Plugins -> {
                  // The plugin folder does the replace itself.
                  val plugins =
                    LocalPluginFolder(server.id, services.hosting.local.serverDir(server.id), services.trash)
                  plugins.put(temp, item.targetName!!)
                  target.resolve(item.targetName)
                }

                else -> {
                  // The free name is computed again here because the folder may have gained files
                  // since analysis chose targetName.
                  val finalName = DropInstallService.freeName(target, item.targetName!!)
                  val moved = target.resolve(finalName)
                  Files.move(temp, moved, StandardCopyOption.ATOMIC_MOVE)
                  moved
                }
              }
            } finally {
              // After a successful move or put this finds nothing to delete. After any failure it
              // removes the partial copy.
              Files.deleteIfExists(temp)
            }
          }
        // A path is recorded only after its copy, check and move all succeeded.
        installed.add(dest)
        // Only identified items with a sha1 are remembered, so the following scan can tie them to
        // their provider.
        item.identified?.let { id ->
          item.sha1?.let { sha1 -> known += KnownFile(sha1, id.provider, id.ref, item.sha512) }
        }
      } catch (e: CancellationException) {
        // Cancellation is rethrown so cancelling the task stops the loop instead of being logged
        // as one more failed file.
        throw e
      } catch (e: Exception) {
        failures += item.detected.name to e.toUiText()
      }
    }

    // One remembering pass per install, then one scan.
    if (kind is ServerContentType.Mods) {
      if (known.isNotEmpty()) content.content.rememberAll(known)
      // The scan runs even when every item failed, so the listing reflects what is actually on
      // disk.
      withContext(Dispatchers.IO) { content.content.scan(server.id, kinds = listOf(ContentKind.MODS)) }
    }

    // Nothing is enabled on a server drop, so enabled is always 0.
    return DropInstallService.Result(written = installed, dependencies = 0, failed = failures)
  }
}
