package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.hosting.HostingService
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/**
 * Creates the server, starts it and opens its detail.
 */
internal suspend fun startLocalServer(
    hosting: HostingService,
    request: NewLocalServer,
    context: FeatureContext,
    installState: MutableState<InstallState>,
) {
    try {
        // Each progress report from create replaces the install state with Working.
        val server = hosting.local.create(request) { p -> installState.value = InstallState.Working(p) }
        installState.value = InstallState.Idle
        // If start throws, the state becomes Failed even though the server was already created.
        hosting.local.start(server.id)
        // Leave the wizard and enter the new server: its detail, not the list.
        if (context.navigator.current.key == "hosting:local:new") context.navigator.pop()
        context.navigator.push(LocalServerDestination(server.id))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        installState.value = InstallState.Failed(t.toUiText())
    }
}
