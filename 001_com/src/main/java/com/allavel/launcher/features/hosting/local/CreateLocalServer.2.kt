package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.hosting.HostingService
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/**
 * Creates and starts the local server, then opens its page. Coroutine
 * cancellation is rethrown rather than shown as a failure.
 */
internal suspend fun createLocalServer(
    hosting: HostingService,
    request: NewLocalServer,
    context: FeatureContext,
    installState: MutableState<InstallState>,
) {
    try {
        val server = hosting.local.create(request) { progress ->
            installState.value = InstallState.Working(progress)
        }
        // Idle is set before start, so if start throws, the catch below still moves the state to
        // Failed.
        installState.value = InstallState.Idle
        hosting.local.start(server.id)
        // Only pop the wizard when it is still the current destination.
        if (context.navigator.current.key == "hosting:local:new") context.navigator.pop()
        context.navigator.push(LocalServerDestination(server.id))
    } catch (e: CancellationException) {
        // This must come before the Throwable catch, which would otherwise record cancellation as
        // a Failed state.
        throw e
    } catch (e: Throwable) {
        installState.value = InstallState.Failed(e.toUiText())
    }
}
