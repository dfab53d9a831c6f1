package com.allavel.launcher.features.hosting.plugins

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Installs a search [hit] into the plugin [folder] as a tracked task, marking the row via
 * [installedNow] on success, and waits for the task to finish.
 */
suspend fun installHitPlugin(
    services: AppServices,
    taskKey: String,
    hit: PluginHit,
    plugins: ServerPlugins,
    platform: PluginPlatform,
    minecraftVersion: String,
    folder: PluginFolder,
    key: String,
    installedNow: MutableState<Set<String>>,
) {
    val job = services.tasks.launch(
        key = taskKey,
        group = "content",
        title = UiText.Raw(hit.title),
        stage = UiText.of(PluginStrings.installing),
    ) { _ ->
        // Only the release lookup maps a missing installable file to a user-facing error.
        val release = try {
            // A null from latest is reported as a separate no-release error.
            plugins.store(hit.source)
                .latest(hit.projectId, platform, minecraftVersion)
        } catch (e: NoInstallableFileException) {
            throw UserFacingException(UiText.of(PluginStrings.noHash), e)
        } ?: throw UserFacingException(UiText.of(PluginStrings.noRelease))
        plugins.install(folder, release)
        // Runs only if install returns normally, so a failed install leaves the row unmarked;
        // assigning a new set lets the state see the change.
        installedNow.value = installedNow.value + key
        TaskDone(UiText.of(PluginStrings.installDone, hit.title))
    }
    // Suspends until the task ends, so the caller resumes only after the install attempt.
    job.join()
}
