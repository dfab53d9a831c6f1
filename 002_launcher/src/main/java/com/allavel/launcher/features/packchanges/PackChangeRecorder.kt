package com.allavel.launcher.features.packchanges

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Diffs the modpack manifest around an update and stores the result in the instance's
 * game directory. Recording is behind [BetaFeature.PACK_UPDATE_SUMMARY].
 */
class PackChangeRecorder(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(PackChangeRecorder::class.java)

    private val _revision = MutableStateFlow(0)

    val revision: StateFlow<Int> get() = _revision

    private fun enabled(): Boolean =
        isEnabled(services.settings.current, BetaFeature.PACK_UPDATE_SUMMARY)

    /** The entries of the gameDir manifest, or null when the feature is off or the manifest can't be read. */
    fun manifestEntries(instanceId: String): List<PackEntry>? {
        if (!enabled()) return null
        val m = runCatching { PackManifest.read(services.instances.gameDir(instanceId)) }.getOrNull()
        return m?.files?.map { PackEntry(it.path, it.sha1, it.project) } ?: return null
    }

    fun recordModpack(
        instanceId: String,
        before: List<PackEntry>?,
        fromVersion: String?,
        toVersion: String,
    ) {
        // A null snapshot means the manifest was unavailable before the update, so there is
        // nothing to diff against.
        if (before == null) return
        val after = manifestEntries(instanceId) ?: return
        // A blank modpack title falls back to the instance name, then to the id.
        val pack = services.instances.get(instanceId)?.modpack?.title?.takeIf { it.isNotBlank() }
            ?: services.instances.get(instanceId)?.name ?: instanceId
        record(instanceId, pack, fromVersion, toVersion, before, after)
    }

    fun recordShared(
        instanceId: String,
        fromVersion: Int?,
        before: List<PackEntry>,
        toVersion: Int,
        after: List<PackEntry>,
    ) {
        // The entry lists are passed in here, so the feature check cannot come from
        // manifestEntries.
        if (!enabled()) return
        val pack = services.instances.get(instanceId)?.name ?: instanceId
        record(
            instanceId, pack,
            fromVersion?.let { "v$it" }, "v$toVersion", before, after,
        )
    }

    private fun record(
        instanceId: String,
        pack: String,
        fromVersion: String?,
        toVersion: String,
        before: List<PackEntry>,
        after: List<PackEntry>,
    ) {
        val summary = PackChanges.summarize(
            pack, fromVersion, toVersion, before, after, System.currentTimeMillis(),
        ) { services.content.identities.get(it) }

        try {
            write(instanceId, summary)
        } catch (t: Throwable) {
            log.warn("Could not save the update summary of {}", instanceId, t)
            // No inbox entry is posted for a summary that was not saved.
            return
        }
        val instance = services.instances.get(instanceId)?.name ?: instanceId
        services.inbox.post(
            category = InboxCategory.UPDATE,
            title = UiText.of(PackChangeStrings.updatedTo, instance, toVersion),
            body = UiText.of(
                PackChangeStrings.counts,
                summary.added.size, summary.removed.size, summary.updated.size,
            ),
            target = InboxTarget.Instance(instanceId),
            key = "pack-changes:$instanceId",
        )
    }

    fun read(instanceId: String): PackChangeSummary? = runCatching {
        val file = file(instanceId)
        if (!Files.isRegularFile(file)) return@runCatching null
        // Summaries over 4 MiB (4 * 1024 * 1024 = 4,194,304 bytes) are treated as absent, as are
        // unreadable or malformed files.
        if (Files.size(file) > 4 * 1024 * 1024) return@runCatching null
        launcherJson.decodeFromString(
            PackChangeSummary.serializer(), Files.readString(file),
        )
    }.getOrNull()

    fun dismiss(instanceId: String) {
        // Does nothing when there is no readable summary; a failed rewrite is ignored.
        val s = read(instanceId) ?: return
        runCatching { write(instanceId, s.copy(dismissed = true)) }
    }

    private fun file(instanceId: String): Path =
        services.instances.gameDir(instanceId).resolve(".allavel").resolve("last-changes.json")

    private fun write(instanceId: String, summary: PackChangeSummary) {
        val file = file(instanceId)
        Files.createDirectories(file.parent)
        val tmp = file.resolveSibling("last-changes.json.tmp")
        Files.writeString(tmp, launcherJson.encodeToString(PackChangeSummary.serializer(), summary))
        // The summary is written to a sibling temp file and then atomically moved over the old
        // one, so read() never sees a half-written file.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // Bumped only after the move succeeds, so observers of revision re-read a complete
        // summary.
        _revision.value = _revision.value + 1
    }

    companion object {
        fun of(services: AppServices): PackChangeRecorder =
            services.feature(PackChangeRecorder::class) { PackChangeRecorder(services) }
    }
}
