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

/** Cache en memoria de los ping de servidores. Se rellena en segundo plano,
 *  en paralelo acotado, y cada resultado caduca tras [ttlMs]. */
class PingCache(
    private val scope: CoroutineScope,
    private val ttlMs: Long = 60_000,
    parallel: Int = 8,
) {
    private val semaphore = Semaphore(parallel)

    /**
     * Lowercased so addresses differing only in letter case share one cache entry.
     */
    fun key(address: ServerAddress): String = address.toString().lowercase()
    private val _state = MutableStateFlow<Map<String, PingState>>(emptyMap())
    val state: StateFlow<Map<String, PingState>> = _state.asStateFlow()

    /** Pide el ping de un servidor. Si hay una consulta en vuelo, o (sin
     *  [force]) ya hay un resultado con menos de [ttlMs], no hace nada. */
    fun request(address: ServerAddress, force: Boolean = false) {
        val key = key(address)
        val now = System.currentTimeMillis()
        var start = false
        _state.update { current ->
            val existing = current[key]
            val fresh = when (existing) {
                null -> false
                is PingState.Loading -> true
                is PingState.Online -> now - existing.at < ttlMs
                is PingState.Offline -> now - existing.at < ttlMs
            }
            // A ping in flight is never restarted, even with force, so one address has at most one
            // ping running.
            if ((fresh && !force) || existing is PingState.Loading) {
                current
            } else {
                start = true
                // Writing Loading in the same atomic update makes later callers see the ping as in
                // flight.
                current + (key to PingState.Loading)
            }
        }
        if (!start) return
        scope.launch {
            // At most `parallel` pings run at once; the rest wait for a permit.
            val result = semaphore.withPermit {
                // Any thrown error ends up as Offline.
                runCatching { ServerListPing.ping(address, 4000) }
            }
            val resolved = result.fold(
                onSuccess = { PingState.Online(it, System.currentTimeMillis()) },
                onFailure = { PingState.Offline(it.message ?: it::class.simpleName ?: "", System.currentTimeMillis()) },
            )
            // The time is taken after the ping ends, so the TTL counts from the answer.
            _state.update { it + (key to resolved) }
        }
    }
}
