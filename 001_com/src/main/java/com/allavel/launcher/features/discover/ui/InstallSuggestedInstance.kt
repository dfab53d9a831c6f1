/*
 * Creates an instance from a suggested Minecraft version and loader, named after the project, and
 * reports back through Compose states: the new instance id on success, an error text on failure,
 * and the creating flag cleared in either case.
 */
package com.allavel.launcher.features.discover.ui

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.NewInstance

internal suspend fun installSuggestedInstance(
    suggestion: Pair<String, LoaderType>,
    services: AppServices,
    project: Project,
    selectedId: MutableState<String?>,
    createError: MutableState<UiText?>,
    creating: MutableState<Boolean>,
) {
    try {
        val (mc, loader) = suggestion
        // Vanilla carries no loader version; otherwise take the first stable
        // version, falling back to the first listed one.
        val loaderVersion = if (loader == LoaderType.VANILLA) null else {
            // An empty version list leaves loaderVersion null, the same as vanilla.
            val versions = services.loaderMeta.versions(loader, mc)
            (versions.firstOrNull { it.stable } ?: versions.firstOrNull())?.version
        }
        val created = services.instances.create(NewInstance(
            name = project.title,
            minecraftVersion = mc, loader = loader, loaderVersion = loaderVersion))
        selectedId.value = created.id
    } catch (e: Throwable) {
        // Catching Throwable routes every failure here and leaves selectedId unchanged.
        createError.value = e.toUiText()
    } finally {
        creating.value = false
    }
}
