package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.packchanges.PackChangeRecorder
import com.allavel.launcher.features.packchanges.PackEntry
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wires shared instances into the app: a client bound to the configured API endpoint,
 * file sync over the shared downloader, the [SharedInstances] engine, and recording of
 * pack changes.
 */
val AppServices.sharedInstances: SharedInstances
    get() = feature(SharedInstances::class) {
        val services = this
        // The user id is read on each access, so sign-in and sign-out take effect without
        // rebuilding.
        val auth = object : SharedAuth {
            override val userId: String?
                get() = (services.allavel.state.value as? AllavelAuthState.SignedIn)?.user?.userId
            override suspend fun <T> authorized(block: suspend (accessToken: String) -> T): T = services.allavel.authorized(block)
        }
        val shared = SharedInstances(
            root = services.paths.root.resolve("shared-instances"),
            client = SharedInstancesClient(services.http, baseUrl = { services.endpoints.allavelApi }),
            auth = auth,
            instances = services.instances,
            content = { services.content },
            files = SharedFiles(services.downloader, services.trash, services.paths.tmp.resolve("shared-instances")),
            remote = ProviderRemoteSources(services.modrinth, services.curseforgeApi) { services.content },
            // Record each pack change, derived from the applied manifests, in the pack change history.
            onApplied = { id, fromVersion, from, toVersion, to ->
                /** A shared pack manifest as the list of pack entries to record. */
                fun entries(m: SharedManifest?): List<PackEntry> =
                    m?.files.orEmpty().map {
                        PackEntry(it.path, it.sha1, it.project, it.title)
                    }
                PackChangeRecorder.of(services).recordShared(
                    instanceId = id,
                    fromVersion = fromVersion,
                    before = entries(from),
                    toVersion = toVersion,
                    after = entries(to),
                )
            },
        )
        // Before launching a member instance that isn't kept in sync, check (with a short
        // timeout) for a newer pack version; if one exists, show a notice and return a
        // launch-log line.
        services.launcher.beforeGameStart += { instance, _ ->
            val link = shared.link(instance.id)
            if (link != null &&
                link.role == SharedRole.MEMBER &&
                !link.keepInSync &&
                auth.userId != null
            ) {
                // Blocks the launch for at most 3 seconds; on timeout the status is null, so no
                // notice is shown and the launch goes on.
                val status = runBlocking { withTimeoutOrNull(3_000) { shared.check(instance.id) } }
                (status as? SharedStatus.UpdateAvailable)?.let { update ->
                    services.notifier.info(UiText.of(SharedInstancesStrings.startupNotice, instance.name))
                    // The log line is always English, whatever the UI language, and names the
                    // latest pack version.
                    SharedInstancesStrings.beforeLaunch.raw(Language.EN).format(update.latest.version)
                }
            } else null
        }
        watchPlayReports(services, shared)
        shared
    }

/**
 * Watches every game session until it ends and, only while both the opt-in and the
 * beta feature are on, reports whether it crashed via [SharedInstances.reportPlay].
 */
private fun watchPlayReports(services: AppServices, shared: SharedInstances) {
    // Weak keys let a session drop out once nothing else holds it; the set only stops a session
    // that shows up in several snapshots from getting a second watcher.
    val seen = Collections.newSetFromMap(WeakHashMap<GameSession, Boolean>())
    services.scope.launch {
        services.launcher.sessions.collect { sessions ->
            sessions.values.forEach { session ->
                if (seen.add(session) && !PlayReports.isOver(session.state.value)) {
                    launch {
                        // Sessions already over when first seen never reach this point and are
                        // never reported.
                        val end = session.state.first(PlayReports::isOver)
                        // Settings are read when the session ends, so an opt-in changed during
                        // play still applies.
                        val settings = services.settings.current
                        // A null result means the end state gives no crash verdict, so nothing is
                        // reported.
                        val crashed = PlayReports.crashed(end) ?: return@launch
                        if (settings.sharePlayStats && settings.isEnabled(BetaFeature.PACK_ANALYTICS)) {
                            shared.reportPlay(session.instanceId, crashed)
                        }
                    }
                }
            }
        }
    }
}
