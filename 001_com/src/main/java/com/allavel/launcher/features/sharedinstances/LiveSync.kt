package com.allavel.launcher.features.sharedinstances

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The live-sync engine: the single place that link state, the next version, the restore point and the
 * sync meet.
 *
 * [run] is the consumer: ask upstream for the next version, then either apply it or report why it was
 * skipped. [autoPublish] is the producer: once the world has settled, publish it without the owner asking.
 */
class LiveSync(
    private val port: LiveSyncPort,
    private val changelogOf: (SharedRules.Diff) -> String = { "" },
    private val onUpdating: (instanceId: String, status: SharedVersion, diff: SharedRules.Diff) -> Unit = { _, _, _ -> },
) {
    private val log = LoggerFactory.getLogger(LiveSync::class.java)

    /**
     * The version each instance last **failed** to sync to. A successful sync clears it, and so does [retry].
     */
    private val failed = ConcurrentHashMap<String, Int>()

    /** The fingerprint of each producer's world as it was last seen, to know when it has been still. */
    private val seen = ConcurrentHashMap<String, String>()

    /** Forget a failure, so the caller can try the update again when they ask for it. */
    fun retry(instanceId: String) {
        failed.remove(instanceId)
    }

    /**
     * Sync a **consumer** instance to its upstream and say what happened.
     *
     * [force] is passed on to the port's check.
     */
    suspend fun run(
        instanceId: String,
        trigger: LiveTrigger,
        force: Boolean = false,
    ): LiveOutcome {
        // Offline pre-check against the installed version: any skip other than being up to date ends here.
        val link = port.link(instanceId)
        // With no link the baseline is version 0, so the offline pre-check needs no network.
        val baseline = SharedStatus.UpToDate(link?.current?.version ?: 0)
        // The failure record is left out here on purpose; only the check against upstream consults
        // it.
        val quick = LiveSyncRules.decide(link, baseline, port.isRunning(instanceId), null, trigger)
        // The baseline always claims up to date, so that skip says nothing about upstream and is
        // let through to the real check.
        if (quick is LiveDecision.Skip && quick.why != LiveSkip.UP_TO_DATE) return LiveOutcome.Skipped(quick.why)

        // The real check against upstream.
        val status = port.check(instanceId, force)
        // Re-read the link after the check: it may have changed while the check was in flight.
        val decision =
            LiveSyncRules.decide(port.link(instanceId), status, port.isRunning(instanceId), failed[instanceId], trigger)
        val apply =
            when (decision) {
                is LiveDecision.Skip -> return LiveOutcome.Skipped(decision.why)
                is LiveDecision.Apply -> decision
            }
        // From the link as it stands now, not from anything captured before the check.
        val from = port.link(instanceId)?.current?.version
        // Announce the update before the risky work.
        onUpdating(instanceId, apply.latest, apply.diff)
        val restorePoint =
            try {
                port.restorePoint(instanceId, "Before keeping in sync with v${apply.latest.version}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // No restore point means no sync: the instance keeps whatever is installed.
                log.warn("No restore point for {}; not syncing", instanceId, e)
                // The version is remembered so the next decision sees it as failed until a later
                // success or retry.
                failed[instanceId] = apply.latest.version
                return LiveOutcome.Failed(e, apply.latest.version, false)
            }
        return try {
            port.syncTo(instanceId, apply.latest)
            failed.remove(instanceId)
            LiveOutcome.Applied(from, apply.latest.version, restorePoint)
        } catch (e: CancellationException) {
            // A cancelled update can have begun writing the instance; walk it back before letting go.
            withContext(NonCancellable) { runCatching { port.restore(instanceId, restorePoint) } }
            throw e
        } catch (e: Exception) {
            log.warn("Live sync of {} to v{} failed; restoring", instanceId, apply.latest.version, e)
            failed[instanceId] = apply.latest.version
            // A restore that throws is reported as not restored rather than propagated.
            val restored = runCatching { port.restore(instanceId, restorePoint) }.getOrDefault(false)
            LiveOutcome.Failed(e, apply.latest.version, restored)
        }
    }

    /**
     * Publish a **producer** instance that has unpublished work, once [LiveSyncRules.autoPublishDue] says so.
     */
    suspend fun autoPublish(instanceId: String): AutoPublish {
        val link = port.link(instanceId)
        if (link == null || link.role != SharedRole.OWNER || !link.autoPublish) {
            seen.remove(instanceId)
            return AutoPublish.IDLE
        }
        if (port.isRunning(instanceId)) {
            // Mid-session: forget the last fingerprint.
            seen.remove(instanceId)
            return AutoPublish.GAME_RUNNING
        }
        val diff = port.unpublished(instanceId)
        if (diff == null || diff.isEmpty) {
            seen.remove(instanceId)
            return AutoPublish.IDLE
        }
        val fingerprint = LiveSyncRules.fingerprint(diff)
        // Stored before the check so the next tick can compare; on the first tick the previous
        // fingerprint is null.
        val previous = seen.put(instanceId, fingerprint)
        if (!LiveSyncRules.autoPublishDue(link, diff, gameRunning = false, lastFingerprint = previous)) {
            return AutoPublish.WAITING
        }
        try {
            // The changelog is cut to at most 500 characters.
            port.publish(instanceId, changelogOf(diff).take(500))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Auto-publish of {} failed", instanceId, e)
            return AutoPublish.FAILED
        }
        // Cleared so the next change starts a fresh still period.
        seen.remove(instanceId)
        return AutoPublish.PUBLISHED
    }
}
