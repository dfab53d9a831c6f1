package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.servers.protocol.ServerAddress
import java.util.Locale

/**
 * The coordinator's policy, as pure functions kept apart from the async driver so
 * the rules stay unit-testable and the driver stays a thin sequencer.
 */
object LiveSyncRules {

    /**
     * Checks run in a fixed order and the first hit wins, so an ended pack reports ENDED even
     * while the game is running.
     */
    fun decide(
        link: SharedLink?,
        status: SharedStatus,
        gameRunning: Boolean,
        failedVersion: Int?,
        trigger: LiveTrigger,
    ): LiveDecision {
        if (link == null || link.role != SharedRole.MEMBER) {
            return LiveDecision.Skip(LiveSkip.NOT_MEMBER)
        }
        // MANUAL still gets through with keep-in-sync off; every other trigger stops here.
        if (!link.keepInSync && trigger != LiveTrigger.MANUAL) {
            return LiveDecision.Skip(LiveSkip.SYNC_OFF)
        }
        if (link.ended != null || status is SharedStatus.Ended) {
            return LiveDecision.Skip(LiveSkip.ENDED)
        }
        if (gameRunning && trigger != LiveTrigger.BEFORE_LAUNCH) {
            return LiveDecision.Skip(LiveSkip.GAME_RUNNING)
        }
        val available = status as? SharedStatus.UpdateAvailable
            ?: return LiveDecision.Skip(LiveSkip.UP_TO_DATE)
        if (available.latest.channel == "beta" && !link.beta) {
            return LiveDecision.Skip(LiveSkip.BETA_NOT_OPTED)
        }
        // Only the exact version that failed is blocked; a newer published version gets past this
        // check again.
        if (failedVersion != null && failedVersion == available.latest.version) {
            return LiveDecision.Skip(LiveSkip.ALREADY_FAILED)
        }
        // Other managed parts, or a game version change right before launch, are left for review.
        if (available.diff.alsoManages.isNotEmpty()) {
            return LiveDecision.Skip(LiveSkip.NEEDS_REVIEW)
        }
        if (trigger == LiveTrigger.BEFORE_LAUNCH && available.diff.game != null) {
            return LiveDecision.Skip(LiveSkip.NEEDS_REVIEW)
        }
        return LiveDecision.Apply(available.latest, available.diff)
    }

    /**
     * The address from a pack's server field: trimmed and lowercased, then parsed.
     * Null when empty, unparsable, or the host has characters outside [a-z0-9._-].
     */
    fun server(link: String?): ServerAddress? {
        // Null, empty and whitespace-only input all return null before parsing is tried.
        val normalized = link?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        val address = ServerAddress.parse(normalized) ?: return null
        val hostOk = address.host.all {
            it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' || it == '_'
        }
        return if (hostOk) address else null
    }

    /** The normalized address string for [input], or null when it doesn't parse. */
    fun wire(input: String): String? = server(input)?.toString()

    /** Compares [current] against [required]; unknown when either is missing. */
    fun guard(current: Int?, required: Int?): VersionGuard = when {
        // A null on either side gives UNKNOWN, never OK, even when both are null.
        current == null || required == null -> VersionGuard.UNKNOWN
        current == required -> VersionGuard.OK
        current < required -> VersionGuard.BEHIND
        else -> VersionGuard.AHEAD
    }

    /** One display line from a publish changelog: the first non-blank line, trimmed
     *  and capped at [max] characters. Null when nothing usable is there. */
    fun changelogSummary(changelog: String, max: Int = 80): String? {
        val line = changelog.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        // With max = 80, a 100-character line keeps its first 79 characters, loses any trailing
        // spaces, and gains the ellipsis, so the result is at most 80.
        return if (line.length <= max) line else line.take(max - 1).trimEnd() + "…"
    }

    /** A stable summary of a diff, used to tell whether the same diff is still there. */
    fun fingerprint(diff: SharedRules.Diff): String = buildString {
        // The output follows the diff's list order, so the same entries in another order give a
        // different fingerprint.
        for (entry in diff.added) append("+").append(entry.path).append(':').append(entry.sha1).append(';')
        for (entry in diff.removed) append("-").append(entry.path).append(';')
        for ((from, to) in diff.updated) {
            append("~").append(from.path).append('>').append(to.path).append(':').append(to.sha1).append(';')
        }
        diff.game?.let { (from, to) -> append("g").append(from).append('>').append(to).append(';') }
        for (name in diff.alsoManages) append("m").append(name).append(';')
    }

    /**
     * Whether [unpublished] should be auto-published now: an [SharedRole.OWNER] link
     * with auto-publish on, the game not running, a non-empty diff, and a diff whose
     * fingerprint matches [lastFingerprint].
     */
    fun autoPublishDue(
        link: SharedLink?,
        unpublished: SharedRules.Diff?,
        gameRunning: Boolean,
        lastFingerprint: String?,
    ): Boolean = link != null && link.role == SharedRole.OWNER && link.autoPublish && !gameRunning &&
        unpublished != null && !unpublished.isEmpty && fingerprint(unpublished) == lastFingerprint
}
