package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.modtools.check.VerifiedInstall
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The performance step of a new (client) instance: installs the boost's optimization mods that
 * have a version for the instance and work with the Allavel Client, with their dependencies, as
 * one background task.
 */
object NewInstanceBoost {

    /** Performance mods need Fabric; other loaders (and vanilla) get none. */
    fun supports(loader: LoaderType): Boolean = loader == LoaderType.FABRIC

    /** The key of the background task that boosts [instanceId]. */
    fun taskKey(instanceId: String): String = "new-instance-boost:$instanceId"

    /**
     * Plans and installs the mods into [instance] as a background task. A mod that fails is left
     * out and named in the done message; the others still install.
     */
    fun start(services: AppServices, instance: Instance): Job = services.tasks.launch(
        taskKey(instance.id), "content",
        UiText.of(NewInstanceBoostStrings.taskTitle, instance.name),
        UiText.of(NewInstanceBoostStrings.checking),
    ) { progress ->
        val plan = services.modTools.boost.plan(instance)
        // Only ready items: a candidate, no clash with an installed mod, not excluded on this version.
        val items = plan.items.filter {
            it.candidate != null && it.conflictWith == null &&
                ClientBoostCompat.excluded(it.mod, instance.minecraftVersion) == null
        }
        if (items.isEmpty()) {
            return@launch TaskDone(
                UiText.of(NewInstanceBoostStrings.noneFit, instance.minecraftVersion, instance.loader.displayName),
            )
        }
        val installed = mutableListOf<String>()
        val failed = mutableListOf<String>()
        items.forEachIndexed { index, item ->
            val candidate = item.candidate!!
            val stage = UiText.of(NewInstanceBoostStrings.installingOne, item.mod.title, index + 1, items.size)
            progress.report(index.toFloat() / items.size, stage)
            try {
                VerifiedInstall.install(services.content, instance, candidate, item.mod.modIds) { p ->
                    progress.report((index + (p.fraction ?: 0f)) / items.size, stage)
                }
                installed += item.mod.title
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += item.mod.title
            }
        }
        if (failed.isEmpty()) {
            TaskDone(UiText.of(NewInstanceBoostStrings.done, installed.size, instance.name, installed.joinToString(", ")))
        } else {
            TaskDone(UiText.of(NewInstanceBoostStrings.doneWithFailures, installed.size, instance.name, failed.joinToString(", ")))
        }
    }

    /**
     * The create-dialog step: starts the boost of the new [instance] when it was asked for and
     * [loader] supports it; with [launchAfter] the game starts once that install has finished.
     */
    fun planOne(
        context: FeatureContext,
        instance: Instance,
        loader: LoaderType,
        applyPerformanceMods: Boolean,
        launchAfter: Boolean,
    ) {
        val services = context.services
        val boost = if (applyPerformanceMods && supports(loader)) start(services, instance) else null
        if (launchAfter) {
            services.scope.launch {
                boost?.join()
                context.shell.play(instance.id)
            }
        }
    }
}
