package com.allavel.launcher.features.collections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import java.util.concurrent.CancellationException

/** Checks the [projects] whose ids are in [selected] against [inst]. */
private suspend fun checkSelectedProjects(
    installer: CollectionInstaller,
    inst: Instance,
    projects: List<Project>,
    selected: SnapshotStateList<String>,
    check: MutableState<CollectionCheck?>,
    error: MutableState<UiText?>,
    checking: MutableState<Boolean>,
) {
    try {
        // Keeps the order of projects, not selection order. Selected ids with no matching project
        // are skipped.
        val chosen = projects.filter { it.id in selected }
        check.value = installer.check(inst, chosen)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a check error.
        throw e
    } catch (e: Exception) {
        error.value = e.toUiText()
    }
    // Reset after success or error only. A cancelled check leaves checking set.
    checking.value = false
}
