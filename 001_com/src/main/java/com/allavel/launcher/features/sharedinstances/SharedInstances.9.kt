package com.allavel.launcher.features.sharedinstances

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.InstanceManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.slf4j.Logger

@StabilityInferred(parameters = 0)
class SharedInstances internal constructor(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
    private val files: SharedFiles,
    private val clock: () -> Long,
    private val log: Logger,
    private val store: JsonFileStore<SharedLinks>,
    private val checkedAt: ConcurrentHashMap<String, Long>,
) {

    // ---- State ------------------------------------------------------------------------------

    private val _status = MutableStateFlow<Map<String, SharedStatus>>(emptyMap())

    /**
     * Checks the shared status of an instance and records it.
     *
     * [force] — when true, the check is always performed; otherwise a check from the last
     * five minutes is reused.
     */
    suspend fun check(instanceId: String, force: Boolean = false): SharedStatus {
        val link = link(instanceId) ?: return SharedStatus.Unknown

        // Owners skip the end and TTL checks below; refreshOwner decides whether to contact the
        // server and fills _status.
        if (link.role == SharedRole.OWNER) {
            refreshOwner(instanceId, force)
            return _status.value[instanceId] ?: SharedStatus.Unknown
        }
        // An ended link is answered locally and never queried again.
        if (link.ended != null) {
            val s = SharedStatus.Ended(link.ended); setStatus(instanceId, s); return s
        }
        val cached = _status.value[instanceId]
        // A cached Failed status is never reused, so failures are retried on every call. With no
        // recorded time the age counts from 0 and always exceeds the TTL.
        if (!force && cached != null && cached !is SharedStatus.Failed &&
            clock() - (checkedAt[instanceId] ?: 0L) < CHECK_TTL_MS
        ) {
            return cached
        }

        val status = try {
            val known = link.current?.version
            // null: the version we have is current.
            val latest = auth.authorized { token -> client.latest(token, link.code, known) }
            // A null latest or a matching version both mean up to date; with no synced version, 0
            // is reported.
            if (latest == null || (known != null && latest.version == known)) {
                SharedStatus.UpToDate(known ?: 0)
            } else {
                // The manifest is checked before a diff is offered; anything it throws becomes
                // Failed below.
                checkManifest(latest.manifest)
                SharedStatus.UpdateAvailable(latest, SharedRules.diff(link.current?.manifest, latest.manifest))
            }
        } catch (e: AllavelApiException) {
            when (e.status) {
                404, 410 -> {
                    // Gone on the server: remember the end locally so the link isn't checked again.
                    save(link.copy(ended = SharedEnd.REVOKED))
                    SharedStatus.Ended(SharedEnd.REVOKED)
                }
                // No access: the link is kept as it is.
                403 -> SharedStatus.Ended(SharedEnd.NO_ACCESS)
                else -> SharedStatus.Failed(e.toUiText())
            }
        } catch (e: Exception) {
            SharedStatus.Failed(e.toUiText())
        }
        checkedAt[instanceId] = clock()
        setStatus(instanceId, status)
        return status
    }

    /**
     * Checks every linked instance; a failed check is logged and skipped.
     *
     * [force] — see [check].
     */
    suspend fun checkAll(force: Boolean = false) {
        for (link in store.value.links) {
            // The local instance is gone: drop its link.
            if (instances.get(link.instanceId) == null) { forget(link.instanceId); continue }
            runCatching { check(link.instanceId, force) }
                .onFailure { log.debug("Shared check of {} failed: {}", link.instanceId, it.toString()) }
        }
    }

    // ---- Preview ----------------------------------------------------------------------------

    /**
     * Reports the local changes of an instance. Without a [target] they are taken against the
     * synced manifest; with one, from reviewing [target].
     */
    suspend fun localChanges(instanceId: String, target: SharedManifest? = null): SharedRules.LocalChanges =
        if (target == null) withContext(Dispatchers.IO) {
            // Scanning the game directory is file I/O, hence Dispatchers.IO.
            val link = requireLink(instanceId)
            val dir = instances.gameDir(instanceId)
            val synced = link.current?.manifest
            SharedRules.localChanges(synced, files.scan(dir, synced), null)
        } else {
            review(instanceId, target).local
        }

    companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms, five minutes.
         */
        private const val CHECK_TTL_MS = 5 * 60_000L
    }
}
