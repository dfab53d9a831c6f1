package com.allavel.launcher.features.servers

import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Cache in-memory di stati di ping per qualsiasi ServerAddress, con TTL e limite di
 * concorrenza (semaforo). Niente persistenza.
 */
class PingCache(
    private val scope: CoroutineScope,
    private val ttlMs: Long = 60_000L,
    parallel: Int = 8,
) {

    private val semaphore = Semaphore(parallel)
    private val _state = MutableStateFlow<Map<String, PingState>>(emptyMap())
    val state: StateFlow<Map<String, PingState>> = _state.asStateFlow()

    /**
     * Lowercased so addresses differing only in case share one entry.
     */
    fun key(address: ServerAddress): String = address.toString().lowercase()

    fun request(address: ServerAddress, force: Boolean = false) {
        val k = key(address)
        val now = System.currentTimeMillis()
        var needFetch = false
        // The update lambda can rerun on contention, so needFetch is reset each attempt and only
        // the winning run's value counts.
        _state.update { current ->
            needFetch = false
            val existing = current[k]
            val fresh = when (existing) {
                null -> false
                is PingState.Loading -> true
                is PingState.Online -> (now - existing.at) < ttlMs
                is PingState.Offline -> (now - existing.at) < ttlMs
            }
            if (fresh && !force) return@update current
            // Even when forced, a ping already in flight is never duplicated.
            if (existing is PingState.Loading) return@update current
            needFetch = true
            current + (k to PingState.Loading)
        }
        if (!needFetch) return

        scope.launch {
            // At most `parallel` pings run at once; the rest wait for a permit.
            val result = semaphore.withPermit {
                runCatching { ServerListPing.ping(address, timeoutMs = 4_000) }
            }
            val status = result.fold(
                onSuccess = { PingState.Online(it, System.currentTimeMillis()) },
                onFailure = { PingState.Offline(it.message ?: it::class.simpleName ?: "", System.currentTimeMillis()) },
            )
            // Timestamp is taken at completion, so the TTL counts from the result.
            _state.update { it + (k to status) }
        }
    }
}
