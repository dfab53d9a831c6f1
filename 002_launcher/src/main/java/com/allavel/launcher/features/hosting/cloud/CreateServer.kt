package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/** Sends the create request, then surfaces success or the specific failure mode. */
private suspend fun createServer(
    cloud: CloudApi,
    chosen: Egg,
    services: AppServices,
    context: FeatureContext,
    nameField: MutableState<String>,
    regionField: MutableState<String>,
    resultState: MutableState<CreateResult>,
) {
    // Only a completed request reaches the notice and pop; any failure skips both and just sets
    // the result.
    resultState.value = try {
        cloud.createFreeServer(nameField.value.trim(), chosen.id, regionField.value)
        services.notifier.info(UiText.of(HostingStrings.created, nameField.value.trim()))
        context.navigator.pop()
        CreateResult.Idle
    } catch (e: FreeServerLimitException) {
        CreateResult.LimitReached
    } catch (e: CloudAccessNotEnabledException) {
        CreateResult.AccessNotEnabled
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CreateResult.Error(e)
    }
}
