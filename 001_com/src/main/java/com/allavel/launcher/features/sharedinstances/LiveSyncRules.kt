package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.servers.protocol.ServerAddress
import java.util.Locale

/**
 * Pure decision rules for keeping a member's shared instance in sync, plus the
 * owner-side auto-publish check.
 */
object LiveSyncRules {

    /**
     * Should a MEMBER's instance be brought up to the owner's version right
     * now? Guards run in order: membership, sync setting, ended, game running,
     * pending update, beta opt-in, previously failed version, then review checks.
     */
    fun decide(
        link: SharedLink?,
        status: SharedStatus,
        gameRunning: Boolean,
        failedVersion: Int?,
        trigger: LiveTrigger,
    ): LiveDecision {
        if (link == null || link.role != SharedRole.MEMBER) return LiveDecision.Skip(LiveSkip.NOT_MEMBER)
        // A MANUAL trigger still goes ahead when keep-in-sync is off, so an explicit request is
        // never blocked by that setting.
        if (!link.keepInSync && trigger != LiveTrigger.MANUAL) return LiveDecision.Skip(LiveSkip.SYNC_OFF)
        if (link.ended != null || status is SharedStatus.Ended) return LiveDecision.Skip(LiveSkip.ENDED)
        // A BEFORE_LAUNCH check still goes ahead while the game is running. Every other trigger
        // waits.
        if (gameRunning && trigger != LiveTrigger.BEFORE_LAUNCH) return LiveDecision.Skip(LiveSkip.GAME_RUNNING)

        // Any status other than UpdateAvailable and Ended counts as up to date.
        val update = status as? SharedStatus.UpdateAvailable
            ?: return LiveDecision.Skip(LiveSkip.UP_TO_DATE)
        if (update.latest.channel == "beta" && !link.beta) return LiveDecision.Skip(LiveSkip.BETA_NOT_OPTED)
        // Only the exact version that failed is skipped. A newer owner version is tried again.
        if (failedVersion != null && failedVersion == update.latest.version) {
            return LiveDecision.Skip(LiveSkip.ALREADY_FAILED)
        }
        // Any extra managed entries always need review, whatever the trigger.
        if (update.diff.alsoManages.isNotEmpty()) return LiveDecision.Skip(LiveSkip.NEEDS_REVIEW)
        // A game version change is not applied silently right before launch;
        // it is held for review instead.
        if (trigger == LiveTrigger.BEFORE_LAUNCH && update.diff.game != null) {
            return LiveDecision.Skip(LiveSkip.NEEDS_REVIEW)
        }
        return LiveDecision.Apply(update.latest, update.diff)
    }

    /**
     * A link value, trimmed and lowercased, validated into a [ServerAddress].
     * Only hosts made of lowercase letters, digits, '.', '-' and '_' are accepted.
     */
    fun server(link: String?): ServerAddress? {
        val wire = link?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() } ?: return null
        val address = ServerAddress.parse(wire) ?: return null
        val host = address.host
        // The host is checked after parsing and lowercasing, so uppercase input is accepted once
        // folded.
        val safeHost = host.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' || it == '_' }
        return if (safeHost) address else null
    }

    /** String wrapper over [server] for callers that only need the wire value. */
    fun wire(input: String): String? = server(input)?.toString()

    /**
     * How the current version compares to the required one: exact match OK,
     * otherwise BEHIND or AHEAD; UNKNOWN when either side is missing.
     */
    fun guard(current: Int?, required: Int?): VersionGuard = when {
        current == null || required == null -> VersionGuard.UNKNOWN
        current == required -> VersionGuard.OK
        current < required -> VersionGuard.BEHIND
        else -> VersionGuard.AHEAD
    }

    /** First non-blank line of a changelog, trimmed and shortened to [max] — null if there is none. */
    fun changelogSummary(changelog: String, max: Int = 80): String? {
        val line = changelog.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return null
        if (line.length <= max) return line
        // One character is kept back for the ellipsis, so the result is never longer than max. For
        // example, with max 80 it is 79 characters plus "…", or fewer if trailing spaces are
        // trimmed.
        return line.take(max - 1).trimEnd() + "…"
    }

    /**
     * Content fingerprint of a ledger diff (paths, hashes, game change and
     * managed entries) — what [autoPublishDue] compares against the last one.
     */
    fun fingerprint(diff: SharedRules.Diff): String = buildString {
        // The output follows the diff's list order, so the same changes in a different order give
        // a different fingerprint. For example, adding a.jar with hash abc gives "+a.jar:abc;".
        diff.added.forEach { append("+").append(it.path).append(':').append(it.sha1).append(';') }
        // Removed entries carry no hash, only their path.
        diff.removed.forEach { append("-").append(it.path).append(';') }
        diff.updated.forEach { (before, after) ->
            append("~").append(before.path).append('>').append(after.path)
                .append(':').append(after.sha1).append(';')
        }
        diff.game?.let { append("g").append(it.first).append('>').append(it.second).append(';') }
        diff.alsoManages.forEach { append("m").append(it).append(';') }
    }

    /**
     * Auto-publish is due only for an owned link with auto-publish enabled,
     * while the game is not running, with a non-empty unpublished diff whose
     * fingerprint equals the previously recorded one (the diff held steady).
     */
    fun autoPublishDue(
        link: SharedLink?,
        unpublished: SharedRules.Diff?,
        gameRunning: Boolean,
        lastFingerprint: String?,
    ): Boolean =
        link != null &&
            link.role == SharedRole.OWNER &&
            link.autoPublish &&
            !gameRunning &&
            unpublished != null &&
            !unpublished.isEmpty &&
            lastFingerprint == fingerprint(unpublished)
}
