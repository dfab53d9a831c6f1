package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.ContentException
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.InstallTarget
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import java.util.LinkedHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.CancellationException

/** Plans every resolved pick concurrently, limited by [gate]. */
private suspend fun AiPackBuilder.planAll(
    roots: LinkedHashMap<String, Found>,
    gate: Semaphore,
    instance: Instance,
): List<Pair<Found, Result<InstallPlan>>> =
    coroutineScope {
        // Results come back in the roots' insertion order, and every failure is wrapped in a
        // Result, so one bad pick never cancels its siblings.
        roots.values.map { f ->
            async { planOne(gate, instance, f) }
        }.awaitAll()
    }

/**
 * The plan for one resolved pick. A plan that reports a missing dependency
 * withdraws the pick.
 */
private suspend fun AiPackBuilder.planOne(
    gate: Semaphore,
    instance: Instance,
    found: Found,
): Pair<Found, Result<InstallPlan>> {
    // Returning from inside withPermit still releases the permit.
    gate.withPermit {
        try {
            val plan =
                content.plan(
                    instance = instance,
                    projectType = ProjectType.MOD,
                    selected = found.root,
                    target = InstallTarget.Folder(ContentKind.MODS),
                )
            // Any missing dependency withdraws the whole pick; only the first one is named in the
            // message.
            plan.missing.firstOrNull()?.let { skip ->
                return found to
                    Result.failure(
                        AiPackBuilder.Dropped(UiText.of(AiAssistStrings.missingDependency, skip.title)),
                    )
            }
            return found to Result.success(plan)
        } catch (ce: CancellationException) {
            // Rethrown before the generic catch below, which would otherwise turn cancellation
            // into a dropped pick and keep the scope running.
            throw ce
        } catch (e: ContentException) {
            return found to
                Result.failure(
                    AiPackBuilder.Dropped(e.toUiText()),
                )
        } catch (e: Exception) {
            return found to
                Result.failure(
                    AiPackBuilder.Dropped(
                        e.toUiText(),
                    ),
                )
        }
    }
}
