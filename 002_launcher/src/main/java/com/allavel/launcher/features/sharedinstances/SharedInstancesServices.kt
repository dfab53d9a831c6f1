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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Shared Instances wiring plus the optional "check updates before launch" hook. The before-launch check
 * is time boxed so a slow / offline relay never blocks starting the game, and is gated on the per
 * instance link (no link = no network).
 */

val AppServices.sharedInstances: SharedInstances
    get() = feature {
        val allavelAuth: SharedAuth = object : SharedAuth {
            override val userId: String? get() = (allavel.state.value as? AllavelAuthState.SignedIn)?.user?.userId
            override suspend fun <T> authorized(block: suspend (idToken: String) -> T): T = allavel.authorized(block)
        }
        val svc = SharedInstances(
            workDir = paths.root.resolve("shared-instances"),
            client = SharedInstancesClient(http, apiBase = { endpoints.allavelApi }),
            auth = allavelAuth,
            instances = instances,
            tools = { content },
            files = SharedFiles(downloader, trash, paths.tmp.resolve("shared-instances")),
            resolver = ProviderRemoteSources(modrinth, curseforgeApi, tools = { content }),
            onChange = { id, pinnedA, a, pinnedB, b -> PackChangeRecorder.of(this@sharedInstances).recordShared(id, pinnedA, a.entries(), pinnedB, b.entries()) },
        )

        launcher.beforeGameStart.add { instance, _ ->
            val link = svc.link(instance.id) ?: return@add null
            // Only signed-in members who don't keep in sync are checked; owners and synced members
            // launch without a network call.
            if (link.role != SharedRole.MEMBER || link.keepInSync || allavelAuth.userId == null) return@add null
            // The check runs blocking on the launch path but gives up after 3 seconds; a timeout
            // or a null status lets the game start with no message.
            val status = runBlocking { withTimeoutOrNull(3_000) { svc.check(instance.id) } } ?: return@add null
            if (status is SharedStatus.UpdateAvailable) {
                notifier.info(UiText.of(SharedInstancesStrings.startupNotice, instance.name))
                SharedInstancesStrings.beforeLaunch.raw(Language.EN).format(status.latest.version)
            } else null
        }

        // Play reports: each newly seen running session is watched off the launch path until it ends; a
        // report is sent only when the user shares stats and the PACK_ANALYTICS beta is on. The launcher is
        // never gated on the network call.
        val watched = Collections.newSetFromMap(WeakHashMap<GameSession, Boolean>())
        scope.launch {
            launcher.sessions.collect { running ->
                for (sess in running.values) {
                    // The weak-keyed set remembers sessions already being watched without holding
                    // them alive; a session that is already over when first seen is skipped and
                    // never reported.
                    if (!watched.add(sess) || PlayReports.isOver(sess.state.value)) continue
                    // Each session is awaited in its own child coroutine so collection keeps
                    // handling new sessions.
                    launch {
                        val end = sess.state.first { PlayReports.isOver(it) }
                        // Settings are read when the session ends, so toggling stat sharing during
                        // play decides whether this report is sent.
                        val s = settings.current
                        // An end state for which crashed gives null sends no report.
                        val crashed = PlayReports.crashed(end) ?: return@launch
                        if (s.sharePlayStats && s.isEnabled(BetaFeature.PACK_ANALYTICS)) {
                            svc.reportPlay(sess.instanceId, crashed)
                        }
                    }
                }
            }
        }

        svc
    }

// a shared manifest flattened to change-detection entries; a missing manifest counts as empty
private fun SharedManifest?.entries(): List<PackEntry> = this?.files.orEmpty().map { PackEntry(it.path, it.sha1, it.project, it.title) }
