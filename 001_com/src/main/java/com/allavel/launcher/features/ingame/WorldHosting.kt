package com.allavel.launcher.features.ingame

import com.allavel.launcher.features.hosting.HostingSettings
import com.allavel.launcher.features.hosting.TunnelRouting
import com.allavel.launcher.features.hosting.TunnelSetup
import com.allavel.launcher.features.hosting.tunnel.TunnelState
import com.allavel.launcher.features.hosting.tunnel.TunnelTokenStore
import com.allavel.launcher.game.world.WorldInfo
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Singleplayer worlds opened to friends from inside the game: one tunnel per instance, forwarding to
 * the port the game opened its world on (LAN). Host settings and routing are read when a world is
 * opened; tunnel tokens are kept per instance and world, so a world keeps its public address.
 */
class WorldHosting(
    private val scope: CoroutineScope,
    private val settings: () -> HostingSettings,
    private val tokens: (instanceId: String, worldDir: String, relay: String) -> TunnelTokenStore,
    private val routing: () -> TunnelRouting,
) {
    internal val _hosted = MutableStateFlow<Map<String, HostedWorld>>(emptyMap())

    /** The hosted world per instance id. */
    val hosted: StateFlow<Map<String, HostedWorld>> = _hosted.asStateFlow()

    private val tunnels = ConcurrentHashMap<String, Pair<TunnelSetup, Job>>()

    /**
     * Opens [world] of [instanceId] to friends through a tunnel to the game's LAN [port]. [reserved]
     * ports (the bridge itself, local servers) are refused; the game must answer a ping on [port].
     * An earlier hosted world of the instance is closed first.
     */
    suspend fun open(
        instanceId: String,
        world: String,
        name: String,
        port: Int,
        minecraftVersion: String,
        reserved: Set<Int>,
    ): HostedWorld {
        if (port in reserved) throw BridgeError("port_in_use", "That port is used by the launcher")
        runCatching { pingLocalServer(port) }.getOrElse {
            throw BridgeError("not_open", "Open the world to LAN in Minecraft $minecraftVersion first")
        }
        close(instanceId)
        val setup = routing().setup(
            settings = settings(),
            scope = scope,
            serverId = tokenId(instanceId, world),
            displayName = name,
            localPort = port,
            requestedName = null,
            customTokens = { relay -> tokens(instanceId, world, relay) },
        )
        val entry = HostedWorld(instanceId, world, name, port, TunnelState.Connecting, setup.route)
        _hosted.update { it + (instanceId to entry) }
        val job = scope.launch { collectTunnelState(setup.client, setup, this@WorldHosting, instanceId, port, world) }
        tunnels[instanceId] = setup to job
        setup.client.start()
        return entry
    }

    /** Stops the tunnel of [instanceId], if one runs. */
    fun close(instanceId: String) {
        tunnels.remove(instanceId)?.let { (setup, job) ->
            setup.client.stop()
            job.cancel()
        }
        _hosted.update { it - instanceId }
    }

    companion object {
        /** The tunnel-token id of a world: stable per instance and world folder. */
        fun tokenId(instanceId: String, worldDir: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(worldDir.toByteArray(Charsets.UTF_8))
            return "world-$instanceId-" + digest.take(8).joinToString("") { "%02x".format(it) }
        }

        /** The world's own name from its level.dat, or null when it has none or cannot be read. */
        fun displayName(dir: Path): String? =
            runCatching { WorldInfo.read(dir, false).name }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }
}
