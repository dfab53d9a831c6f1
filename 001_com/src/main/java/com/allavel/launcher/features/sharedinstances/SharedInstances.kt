package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.slf4j.LoggerFactory

class SharedInstances(
    root: Path,
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
    private val content: () -> InstanceContent,
    private val files: SharedFiles,
    private val remote: RemoteSources,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onApplied: (instanceName: String, added: Int?, manifest: SharedManifest, removed: Int, manifest1: SharedManifest) -> Unit =
        { _, _, _, _, _ -> },
) {
    private val log = LoggerFactory.getLogger(SharedInstances::class.java)
    private val store = JsonFileStore(root.resolve("links.json"), SharedLinks.serializer()) { SharedLinks() }
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val checkedAt = ConcurrentHashMap<String, Long>()
    private val _status = MutableStateFlow<Map<String, SharedStatus>>(emptyMap())

    val links: StateFlow<SharedLinks> = store.state
    val status: StateFlow<Map<String, SharedStatus>> = _status.asStateFlow()

    /** A shared-join link waiting to be handled. */
    val pendingJoin = MutableStateFlow<String?>(null)

    /** An instance id waiting to be shared. */
    val pendingShare = MutableStateFlow<String?>(null)

    // Null when the instance has no stored link.
    fun link(instanceId: String): SharedLink? = store.value.links.firstOrNull { it.instanceId == instanceId }

    // Every caller asking for the same instance id gets the same Mutex, because the concurrent map
    // keeps only the first one stored.
    private fun lock(instanceId: String) = locks.getOrPut(instanceId) { Mutex() }

    // Any link with the same instance id is filtered out before appending, so each instance keeps
    // at most one link and the newest one goes last.
    private fun save(link: SharedLink) = store.update { file ->
        file.copy(links = file.links.filterNot { it.instanceId == link.instanceId } + link)
    }

    /** Drops the stored link, status and last check time of an instance. */
    fun forget(instanceId: String) {
        store.update { file -> file.copy(links = file.links.filterNot { it.instanceId == instanceId }) }
        _status.update { it - instanceId }
        checkedAt.remove(instanceId)
    }

    // update retries on concurrent changes, so status writes for different instances do not
    // overwrite each other.
    private fun setStatus(instanceId: String, s: SharedStatus) = _status.update { it + (instanceId to s) }

    companion object {
        /** How long a check result stays fresh, in milliseconds. */
        const val CHECK_TTL_MS = 300_000L
    }
}
