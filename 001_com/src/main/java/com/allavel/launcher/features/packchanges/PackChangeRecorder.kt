package com.allavel.launcher.features.packchanges

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.slf4j.LoggerFactory

/**
 * Records what an update changed inside an instance by diffing the pack file
 * manifests before and after the update, stores the summary next to the
 * instance and posts an inbox entry for it.
 */
class PackChangeRecorder(private val services: AppServices) {

    private val log = LoggerFactory.getLogger(PackChangeRecorder::class.java)

    private val _revision = MutableStateFlow(0)
    /** Bumps on every successful write. */
    val revision: StateFlow<Int>
        get() = _revision

    private fun enabled(): Boolean =
        services.settings.current.isEnabled(BetaFeature.PACK_UPDATE_SUMMARY)

    // -- Snapshots ------------------------------------------------------------

    /** The file manifest as currently installed, or `null` if the feature is off or no manifest can be read. */
    fun manifestEntries(instanceId: String): List<PackEntry>? {
        if (!enabled()) return null
        return runCatching { PackManifest.read(services.instances.gameDir(instanceId)) }
            .getOrNull()
            ?.files
            ?.map { PackEntry(path = it.path, sha1 = it.sha1, project = it.project) }
    }

    // -- Recording ------------------------------------------------------------

    /**
     * Call after an update of a public pack. No-ops when `before` is missing
     * or no current manifest can be read.
     */
    fun recordModpack(
        instanceId: String,
        before: List<PackEntry>?,
        fromVersion: String?,
        toVersion: String,
    ) {
        // A null snapshot means nothing was captured before the update (for example, the feature
        // was off), so there is nothing to diff.
        before ?: return
        // manifestEntries returns null when the feature is off, so this also enforces the feature
        // flag.
        val after = manifestEntries(instanceId) ?: return
        // A blank modpack title falls back to the instance name, then to the raw id.
        val pack = services.instances.get(instanceId)?.modpack?.title?.takeIf { it.isNotBlank() }
            ?: services.instances.get(instanceId)?.name
            ?: instanceId
        record(instanceId, pack, fromVersion, toVersion, before, after)
    }

    /**
     * Call after an update of a shared pack. No-ops when the feature is off.
     */
    fun recordShared(
        instanceId: String,
        fromVersion: Int?,
        before: List<PackEntry>,
        toVersion: Int,
        after: List<PackEntry>,
    ) {
        if (!enabled()) return
        val pack = services.instances.get(instanceId)?.name ?: instanceId
        record(
            instanceId,
            pack = pack,
            fromVersion = fromVersion?.let { "v$it" },
            toVersion = "v$toVersion",
            before = before,
            after = after,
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
            pack = pack,
            fromVersion = fromVersion,
            toVersion = toVersion,
            before = before,
            after = after,
            at = System.currentTimeMillis(),
        ) { nodeId -> services.content.identities.get(nodeId) }

        // Persist first; if the write fails, nothing is posted to the inbox.
        runCatching { write(instanceId, summary) }.onFailure {
            log.warn("Could not save the update summary of {}", instanceId, it)
            // onFailure is inline, so this returns from record itself and skips the inbox post.
            return
        }
        services.inbox.post(
            category = InboxCategory.UPDATE,
            title = UiText.of(PackChangeStrings.updatedTo, instanceId.let { services.instances.get(it)?.name ?: it }, toVersion),
            body = UiText.of(
                PackChangeStrings.counts,
                summary.added.size, summary.removed.size, summary.updated.size,
            ),
            target = InboxTarget.Instance(instanceId),
            key = "pack-changes:$instanceId",
        )
    }

    // -- Persistence ----------------------------------------------------------

    fun read(instanceId: String): PackChangeSummary? = runCatching {
        val file = file(instanceId)
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) {
            launcherJson.decodeFromString(PackChangeSummary.serializer(), Files.readString(file))
        } else {
            null
        }
    }.getOrNull()

    /** Marks the stored summary as dismissed; failures are ignored. */
    fun dismiss(instanceId: String) {
        // Rewriting the file also bumps the revision; this does nothing when no readable summary
        // exists.
        val summary = read(instanceId) ?: return
        runCatching { write(instanceId, summary.copy(dismissed = true)) }
    }

    private fun file(instanceId: String): Path =
        services.instances.gameDir(instanceId).resolve(".allavel").resolve(FILE)

    private fun write(instanceId: String, summary: PackChangeSummary) {
        val file = file(instanceId)
        Files.createDirectories(file.parent)
        // Write to a staging file, then move it into place atomically.
        val tmp = file.resolveSibling("$FILE.tmp")
        Files.writeString(tmp, launcherJson.encodeToString(PackChangeSummary.serializer(), summary))
        // ATOMIC_MOVE means readers see either the old file or the whole new one, never a partial
        // write. If the file system cannot move atomically, this throws and the summary is not
        // posted.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // The revision is bumped only after the move succeeds, so observers never re-read before
        // the new summary is in place.
        _revision.value++
    }

    companion object {
        private const val FILE = "last-changes.json"
        /**
         * 4L shl 20 is 4,194,304 bytes (4 MiB); a stored summary larger than this reads as null
         * instead of being decoded.
         */
        private const val MAX_BYTES = 4L shl 20

        /** The recorder registered as a feature of [services]. */
        fun of(services: AppServices): PackChangeRecorder =
            services.feature(PackChangeRecorder::class) { PackChangeRecorder(services) }
    }
}
