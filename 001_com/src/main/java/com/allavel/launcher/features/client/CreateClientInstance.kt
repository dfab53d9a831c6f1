package com.allavel.launcher.features.client

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.boost.NewInstanceBoost
import com.allavel.launcher.game.client.ClientBuild
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/**
 * Resolve the chosen build's loader version and create a new instance from it,
 * optionally running the performance-mod install and launching. Failures are
 * reported through [error]; [busy] is cleared when done.
 */
internal suspend fun createClientInstance(
    services: AppServices,
    build: ClientBuild,
    mc: String,
    onDismiss: () -> Unit,
    context: FeatureContext,
    loader: MutableState<LoaderType>,
    name: MutableState<String>,
    defaultName: String,
    performance: MutableState<Boolean>,
    createdId: MutableState<String?>,
    launch: MutableState<Boolean>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only Fabric, NeoForge and Forge resolve a loader version; every other loader type is
        // created with a null version.
        val created = createClient(
            services,
            name = name.value.ifBlank { defaultName },
            minecraftVersion = mc,
            loader = loader.value,
            build = build,
        )
        services.notifier.info(UiText.of(ClientSectionStrings.created, created.name))

        // join waits for the boost install, so the dialog is dismissed and the game launched only
        // after it finishes.
        if (performance.value && NewInstanceBoost.supports(loader.value)) {
            createdId.value = created.id
            NewInstanceBoost.start(services, created).join()
        }

        onDismiss()
        if (launch.value) {
            context.shell.play(created.id)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = e.toUiText()
    } finally {
        busy.value = false
    }
}

/**
 * Creates an Allavel Client instance of [build] on [loader]: the loader version is resolved for the
 * build first (Fabric: the newest loader the client supports; NeoForge/Forge: the build's own).
 */
internal suspend fun createClient(
    services: AppServices,
    name: String,
    minecraftVersion: String,
    loader: LoaderType,
    build: ClientBuild,
): Instance {
    val loaderVersion = when (loader) {
        LoaderType.FABRIC -> services.clientInstaller.fabricLoaderFor(build)
        LoaderType.NEOFORGE,
        LoaderType.FORGE -> services.clientInstaller.loaderVersionFor(build, loader)
        else -> null
    }
    return services.instances.create(
        NewInstance(
            name = name,
            minecraftVersion = minecraftVersion,
            loader = loader,
            loaderVersion = loaderVersion,
            icon = "bolt",
            allavelClient = true,
        )
    )
}
