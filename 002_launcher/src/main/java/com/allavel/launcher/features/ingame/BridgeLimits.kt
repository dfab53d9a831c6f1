package com.allavel.launcher.features.ingame

/**
 * Per-connection flood limits. The op keys are typed against [BridgeOp].
 */
data class BridgeLimits(
    /** Token-bucket capacity (burst tolerance). */
    val burst: Int = 20,
    /** Token refill rate, tokens/second (~240/min sustained). */
    val refillPerSecond: Double = 4.0,
    /** Per-op soft cap, requests/minute. */
    val perMinute: Map<BridgeOp, Int> = mapOf(
        BridgeOp.STATUS to 60,
        BridgeOp.FRIENDS to 60,
        BridgeOp.INVITES to 60,
        BridgeOp.OPEN_WORLD to 12,
        BridgeOp.CLOSE_WORLD to 20,
        BridgeOp.INVITE to 10,
        BridgeOp.JOIN_INVITE to 10,
        BridgeOp.DISMISS_INVITE to 30,
        BridgeOp.BACKUP_WORLD to 10,
        BridgeOp.MESSAGES to 30,
        BridgeOp.SEND_MESSAGE to 20,
        BridgeOp.READ_MESSAGES to 30,
    ),
    /** Concurrent dispatched-but-unanswered requests per connection. */
    val maxInFlight: Int = 4,
    /** Unparseable lines tolerated before the connection is closed. */
    val maxBadLines: Int = 20,
    /** Pre-auth sockets held in the handshake stage at once. */
    val maxPendingHandshakes: Int = 4,
    /** A client that has not produced a valid handshake within this many ms of
     * connecting is dropped. */
    val handshakeDeadlineMs: Long = 2_000,
    /** Lifetime op cap per authenticated connection. */
    val maxMessagesPerConnection: Int = 100_000,
)
