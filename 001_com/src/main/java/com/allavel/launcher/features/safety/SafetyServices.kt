package com.allavel.launcher.features.safety

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.cloudsync.CloudSync
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.div
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Allavel Safety — the services composed from [AppServices]: the safety state, the
 * quarantine, the malware scanner, crash reports and the safety client, plus the
 * wiring of the message filters and streamer mode.
 *
 * Each behaviour is gated by its beta flag and does nothing while that flag is off.
 */
class SafetyServices(private val services: AppServices) {

    val state = JsonFileStore(services.paths.root / "safety.json", SafetyState.serializer()) {
        SafetyState()
    }

    internal val quarantine = Quarantine(
        root = services.paths.root / "quarantine",
        gameDir = services.instances::gameDir,
    )

    val scanner = MalwareScanner(
        stateFile = services.paths.cache / "content" / "malware-scan.json",
    )

    val crashes = CrashReports(
        file = services.paths.root / "telemetry" / "crashes.json",
        http = services.http,
        apiBase = services.endpoints.allavelApi,
    )

    val client = SafetyClient(services.http, services.endpoints.allavelApi)

    /** Set once [start] has run. */
    private var streamerJob: Job? = null
    private val crashReportsStarted = AtomicBoolean()

    /**
     * Wire the message filters and streamer mode, then arm crash reports via
     * [startCrashReports]. Idempotent.
     */
    fun start() {
        // Only the streamer job is tracked, so this guard also keeps the message-filter collector
        // from being launched twice.
        if (streamerJob != null) return
        // message filters <- beta flag + safety state
        services.scope.launch {
            // Comparing the derived pair means filters are republished only when either flag
            // actually flips, not on every settings change.
            combine(
                services.settings.state
                    .map { it.isEnabled(BetaFeature.MESSAGE_SAFETY) },
                state.state,
            ) { message, s -> (message && s.filterLinks) to (message && s.filterProfanity) }
                .distinctUntilChanged()
                .collect { (link, profanity) -> MessageFilter.publish(link, profanity) }
        }
        // streamer mode <- beta flag + safety state + (automatic) process detection
        streamerJob = services.scope.launch {
            // collectLatest cancels the 15 s polling loop whenever the flag or the safety state
            // changes, so a stale loop never keeps publishing old settings.
            combine(
                services.settings.state
                    .map { it.isEnabled(BetaFeature.STREAMER_MODE) },
                state.state,
            ) { beta, s -> beta to s }.distinctUntilChanged().collectLatest { (beta, s) ->
                when {
                    // Order matters: the beta flag overrides everything, then manual streamer mode
                    // wins over automatic detection.
                    !beta -> StreamerMode.publish(null)
                    s.streamerMode -> StreamerMode.publish(s.streamer)
                    !s.streamerAuto -> StreamerMode.publish(null)
                    else -> {
                        // Poll for running streaming apps every 15 s.
                        while (true) {
                            // Process detection runs on the IO dispatcher so the blocking scan
                            // stays off the caller's thread.
                            val live = withContext(Dispatchers.IO) { StreamingApps.running() }
                            // The streamer settings are published only while a streaming app is
                            // running; the second argument reports that detection, and null is
                            // published when none is live.
                            StreamerMode.publish(s.streamer.takeIf { live }, live)
                            delay(15_000)
                        }
                    }
                }
            }
        }
        startCrashReports()
    }

    /** Arm crash reports. Idempotent; the gates are read live. */
    fun startCrashReports() {
        // compareAndSet makes sure crashes.start runs once, whether it is reached through start or
        // called directly.
        if (!crashReportsStarted.compareAndSet(false, true)) return
        crashes.start(services.scope) {
            // Both the beta flag and the user's own setting must be on for a report to be sent.
            services.settings.current.isEnabled(BetaFeature.CRASH_REPORTS) && state.value.crashReports
        }
    }

    /** This install's stable device id, minted on first use. */
    fun deviceId(): String =
        state.value.deviceId ?: state.modify { s ->
            val id = s.deviceId ?: newDeviceId()
            // The id is read again inside modify, so one stored after the fast-path read is kept
            // rather than replaced.
            s.copy(deviceId = id) to id
        }

    /**
     * The `device` object sent on signed Allavel API calls. Null when the
     * signed-in-devices beta flag is off.
     */
    fun deviceInfo(): JsonObject? {
        if (!services.settings.current.isEnabled(BetaFeature.SIGNED_IN_DEVICES)) return null
        return buildJsonObject {
            put("id", deviceId())
            // An empty device name is left out rather than sent as an empty string.
            CloudSync.deviceName().takeIf(String::isNotEmpty)?.let { put("name", it) }
            put("platform", platformName(services.platform.os))
            // the version is only sent when it has the accepted shape; otherwise it is omitted
            AppInfo.version.takeIf(VERSION::matches)?.let { put("app_version", it) }
        }
    }

    companion object {
        fun of(services: AppServices): SafetyServices = services.safety

        fun platformName(os: OsFamily): String = when (os) {
            OsFamily.WINDOWS -> "windows"
            OsFamily.MACOS -> "macos"
            OsFamily.LINUX -> "linux"
        }

        /** 24 random bytes, URL-safe base64 without padding. */
        fun newDeviceId(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

        /** The one shape accepted for an app version. */
        private val VERSION = Regex("^[0-9A-Za-z.+-]{1,32}$")
    }
}

/** The safety services of these app services, built on first use. */
val AppServices.safety: SafetyServices get() = feature(SafetyServices::class) { SafetyServices(this) }
