package com.allavel.launcher.features.discover.ui

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.NewInstance

/**
 * The suggestion pairs a Minecraft version with a loader.
 */
internal suspend fun installSuggestion(
    suggestion: Pair<String, LoaderType>,
    services: AppServices,
    project: Project,
    selectedId: MutableState<String?>,
    createError: MutableState<UiText?>,
    creating: MutableState<Boolean>,
) {
    try {
        val (mc, loader) = suggestion
        // Prefer the first stable loader version, falling back to the first one listed.
        val loaderVersion = if (loader == LoaderType.VANILLA) null else
            services.loaderMeta.versions(loader, mc).let { vs -> (vs.firstOrNull { it.stable } ?: vs.firstOrNull())?.version }
        val inst = services.instances.create(NewInstance(project.title, mc, loader, loaderVersion))
        selectedId.value = inst.id
    } catch (e: Throwable) {
        createError.value = e.toUiText()
    } finally {
        // Runs on success and failure alike, so creating never stays true.
        creating.value = false
    }
}
