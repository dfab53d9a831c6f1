package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.features.hosting.extras.UdpExtra
import com.allavel.launcher.features.hosting.relay.RelayRules
import kotlinx.serialization.Serializable

/**
 * A server hosted locally by the launcher.
 *
 * Fields with defaults are optional when deserializing.
 */
@Serializable
data class LocalServer(
    val id: String,
    val name: String,
    val software: String,
    val softwareName: String,
    val minecraftVersion: String,
    val build: String,
    val loaderVersion: String? = null,
    val javaMajor: Int,
    val memoryMb: Int,
    val port: Int,
    val maxPlayers: Int,
    val motd: String,
    val gamemode: String,
    val difficulty: String,
    val onlineMode: Boolean = true,
    val autoRestart: Boolean = false,
    /** Whether the server is shared online. */
    val shareOnline: Boolean = true,
    /** Launch target for the server. */
    val launch: LaunchTarget,
    val createdAt: Long,
    val eulaAcceptedAt: Long,
    /** Optional tunnel name. */
    val tunnelName: String? = null,

    // ── Advanced settings. Every one has a default. ──

    /** JVM preset id; "default" by default. */
    val jvmPreset: String = "default",
    /** Extra JVM arguments. */
    val extraJvmArgs: List<String> = emptyList(),
    /** Maximum number of crash restarts. */
    val maxCrashRestarts: Int = 3,
    /** Start the server when the launcher starts. */
    val startWithLauncher: Boolean = false,
    /** Start/stop schedule. */
    val schedule: ServerSchedule = ServerSchedule(),
    /** Webhook event toggles. */
    val webhookEvents: WebhookEvents = WebhookEvents(),
    /** Idle minutes before the server sleeps. */
    val sleepAfterMinutes: Int = 0,
    /** Relay limits. */
    val relayRules: RelayRules = RelayRules(),
    /** Relay region id, or null for none chosen. */
    val relayRegion: String? = null,

    // ── Optional extras (null = off, the default). ──
    /** Bedrock Edition extra. */
    val bedrock: UdpExtra? = null,
    /** Voice extra. */
    val voice: UdpExtra? = null
)
