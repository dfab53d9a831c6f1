/*
 * Creates a free cloud server from the trimmed name, the chosen egg's id and an optional region,
 * then reports success and leaves the wizard, turning known failures into CreateResult cases.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/** Creat serverul free cu tipul/regiunea aleasa si raporteaza rezultatul. */
internal suspend fun createWizardServer(
    cloud: CloudApi,
    chosen: Egg,
    services: AppServices,
    context: FeatureContext,
    name: String,
    region: String?,
): CreateResult {
    return try {
        val serverName = name.trim()
        // A throw here skips the notice and the pop, so the wizard stays open only on failure.
        cloud.createFreeServer(serverName, chosen.id, region)
        services.notifier.info(UiText.of(HostingStrings.created, name.trim()))
        context.navigator.pop()
        CreateResult.Idle
    } catch (e: FreeServerLimitException) {
        CreateResult.LimitReached
    } catch (e: CloudAccessNotEnabledException) {
        CreateResult.AccessNotEnabled
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being caught below and shown as an Error.
        throw e
    } catch (e: Throwable) {
        CreateResult.Error(e)
    }
}
