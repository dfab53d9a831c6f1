package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.features.modpacks.install.ManualResolution
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.features.modpacks.install.PlannedDownload
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Commits the prepared changes and records the new pack version. */
private suspend fun CoroutineScope.applyPackChanges(
    diff: PackUpdatePlan,
    journal: ModpackUpdater.Journal,
    downloaded: Map<PackAction.Write, Path>,
    gameDir: Path,
    updater: ModpackUpdater,
    downloads: List<Pair<PackAction.Write, PlannedDownload>>,
    plan: ModpackPlan,
    instanceId: String,
    resolution: ManualResolution,
    origin: ModpackOrigin,
): Instance {
    for (action in diff.actions) {
        // Cancellation is checked before each action, so a cancelled update stops before changing
        // the next file.
        coroutineContext.ensureActive()
        when (action) {
            is PackAction.Remove -> journal.moveAside(action.path)

            is PackAction.Write -> {
                // The file this write replaces is moved aside first.
                action.replaces?.let { journal.moveAside(it) }
                // getValue throws if a download action has no entry in downloaded. Downloaded and
                // staged files are moved out of staging, while copies leave their source in place.
                when (val source = action.file.source) {
                    is ModpackUpdater.Source.Download -> journal.place(downloaded.getValue(action), action.target, moveFromStaging = true)
                    is ModpackUpdater.Source.Staged -> journal.place(source.file, action.target, moveFromStaging = true)
                    is ModpackUpdater.Source.Copy -> journal.place(source.file, action.target, moveFromStaging = false)
                    else -> error("No source for ${action.target}")
                }
            }
        }
    }
    // A cancel that arrives after the last file is placed still stops before the journal's
    // manifest is saved.
    coroutineContext.ensureActive()
    journal.saveManifest()

    // Written only after all files are in place.
    PackManifest.write(gameDir, diff.manifest)

    // Remember the identities of the downloaded and manually provided files.
    val fromDownloads = downloads.mapNotNull { (_, download) ->
        download.identity?.let { KnownFile(download.sha1, it.provider, it.ref) }
    }
    // Only manual files the user actually provided, and that have both an identity and a SHA-1,
    // are remembered.
    val fromManual = (plan.manual?.files ?: emptyList())
        .filter { resolution.provided.containsKey(it.id) }
        .mapNotNull { file ->
            val identity = file.identity ?: return@mapNotNull null
            KnownFile(file.sha1 ?: return@mapNotNull null, identity.provider, identity.ref)
        }
    updater.content.rememberAll(fromDownloads + fromManual)

    // sameGame needs all three values to match. A loader version change alone still clears
    // installedVersionId and allavelClient.
    return updater.instances.update(instanceId) { instance ->
        val sameGame = instance.minecraftVersion == plan.minecraftVersion &&
            instance.loader == plan.loader &&
            instance.loaderVersion == plan.loaderVersion
        instance.copy(
            modpackOrigin = origin.copy(updatedAt = System.currentTimeMillis()),
            minecraftVersion = plan.minecraftVersion,
            loader = plan.loader,
            loaderVersion = plan.loaderVersion,
            // A change of game version or loader invalidates the installed version
            // and the Allavel client flag.
            installedVersionId = if (sameGame) instance.installedVersionId else null,
            allavelClient = instance.allavelClient && sameGame,
        )
    }
}
