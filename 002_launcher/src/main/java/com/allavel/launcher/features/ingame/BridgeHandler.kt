package com.allavel.launcher.features.ingame

import kotlinx.serialization.json.JsonObject

/**
 * The mod-specific part of the in-game bridge: the ready payload and the
 * answers to the mod's requests.
 */
interface BridgeHandler {
    /** The payload announced once a connection is ready. */
    fun ready(): JsonObject

    /**
     * A request from the mod. Returns the answer payload, or `null` for none.
     */
    suspend fun handle(
        request: BridgeProtocol.Request,
        connection: BridgeConnection,
    ): JsonObject?

    /** A connection was accepted. */
    fun connected(connection: BridgeConnection) {}

    /** A connection ended. */
    fun disconnected(connection: BridgeConnection) {}
}
