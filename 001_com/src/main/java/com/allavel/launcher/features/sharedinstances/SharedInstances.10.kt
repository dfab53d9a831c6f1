package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.sharedinstances.SharedRules.SyncMode
import com.allavel.launcher.features.sharedinstances.SharedRules.SyncPlan
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SharedInstances(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
) {
    private val checkedAt = ConcurrentHashMap<String, Long>()
    private val _status = MutableStateFlow<Map<String, SharedStatus>>(emptyMap())
    /**
     * Computes the disk-touching plan on IO, without taking the per-instance lock.
     */
    suspend fun plan(
        instanceId: String,
        target: SharedManifest,
        mode: SyncMode,
    ): SyncPlan = review(instanceId, target).plan(mode)

    /**
     * Runs without the per-instance lock, so the result can go stale; sync only reuses it if the
     * manifest and synced version still match.
     */
    suspend fun review(
        instanceId: String,
        target: SharedManifest,
    ): SyncReview = withContext(Dispatchers.IO) {
        val link = requireLink(instanceId)
        // Falls back to instancesDir()/instanceId when gameRoot returns null.
        val cacheDir = gameRoot(instanceId) ?: File(instancesDir(), instanceId)
        // The sync state file sits beside the cache dir, so instances/abc pairs with
        // instances/abc.syncstate.
        SyncReview(
            review = SyncEngine(cacheDir, File(cacheDir.parentFile, cacheDir.name + ".syncstate"))
                .review(target),
            syncedVersion = link.current?.version,
        )
    }

    suspend fun sync(
        instanceId: String,
        mode: SyncMode,
        target: SharedVersion? = null,
        review: SyncReview? = null,
        onProgress: (Float) -> Unit = {},
    ): SyncResult = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        if (link.ended == SharedEnd.REVOKED) {
            throw UserFacingException(UiText.of(SharedInstancesStrings.noLongerShared))
        }
        // Without an explicit target this fetches the latest version for the link's share code.
        val version = target
            ?: auth.authorized { client.latest(it, link.code) }
            ?: error("unreachable")
        // A reviewed plan is reused only if it still targets the same manifest AND the user is
        // still on the version whose local files the plan was computed from. Anything else falls
        // back to the automatic path.
        val reviewed = review
            ?.takeIf {
                it.target == version.manifest && it.syncedVersion == link.current?.version
            }
            ?.plan(mode)
        val result = applyVersion(
            instanceId = instanceId,
            link = link,
            version = version.version,
            changelog = version.changelog,
            manifest = version.manifest,
            mode = mode,
            onProgress = onProgress,
            reviewed = reviewed,
        )
        // The superseded version becomes the rollback target.
        val previous = link.current?.takeIf { it.version != version.version } ?: link.previous
        // The link is read again after applying so the save starts from what is stored now, not
        // the copy read before. If current is v3 and v4 is applied, previous becomes v3;
        // re-applying v3 keeps the older previous.
        save(requireLink(instanceId).copy(
            current = SharedSnapshot(
                version = version.version,
                changelog = version.changelog,
                manifest = version.manifest,
                channel = version.channel,
            ),
            previous = previous,
        ))
        checkedAt.remove(instanceId)
        // The result we just produced is by definition for the version we are now on.
        setStatus(instanceId, SharedStatus.UpToDate(version.version))
        // If applyVersion throws, the link and status are left unchanged.
        result
    }

    /**
     * Reverts the subscriber to the previous version it applied, as held locally in the link.
     */
    suspend fun rollback(
        instanceId: String,
        mode: SyncMode = SyncMode.KEEP_EXTRAS,
    ): SyncResult = lock(instanceId).withLock {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        val back = link.previous
            ?: throw UserFacingException(UiText.of(SharedInstancesStrings.noPrevious))
        val result = applyVersion(
            instanceId = instanceId,
            link = link,
            version = back.version,
            changelog = back.changelog,
            manifest = back.manifest,
            mode = mode,
            onProgress = {},
        )
        // Clearing previous means a second rollback in a row throws noPrevious until another sync
        // records one.
        save(requireLink(instanceId).copy(current = back, previous = null))
        checkedAt.remove(instanceId)
        // The status is dropped instead of set to UpToDate, because the restored version need not
        // be the latest.
        _status.update { it - instanceId }
        result
    }

}
