/*
 * Turns each resolved root into a mod install plan targeting the instance's mods folder and pairs
 * it with either that plan or a Dropped failure, so callers can separate installable roots from
 * skipped ones.
 */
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Plans every resolved root concurrently, each under a permit of [gate]. A root whose planning
 * fails or misses a dependency is dropped as a failed result; cancellation still propagates.
 * One outcome per root, in input order.
 */
internal suspend fun CoroutineScope.planRoots(
    roots: Map<String, Found>,
    gate: Semaphore,
    builder: AiPackBuilder,
    instance: Instance,
): List<Pair<Found, Result<InstallPlan>>> =
    roots.values.map { found ->
        async {
            // Every async block starts at once, but those beyond the gate's free permits suspend
            // here until an earlier plan call finishes.
            gate.withPermit {
                try {
                    val plan = builder.content.plan(
                        instance, ProjectType.MOD, found.root, InstallTarget.Folder(ContentKind.MODS),
                    )
                    // Only the first missing dependency is named, so a plan missing two libraries
                    // reports just the first one's title.
                    val skip = plan.missing.firstOrNull()
                    if (skip != null) {
                        found to Result.failure(AiPackBuilder.Dropped(
                            UiText.of(AiAssistStrings.missingDependency, skip.title),
                        ))
                    } else found to Result.success(plan)
                } catch (e: CancellationException) {
                    // Rethrown before the generic Exception handler, which would otherwise swallow
                    // cancellation as a dropped root.
                    throw e
                } catch (e: ContentException) {
                    found to Result.failure(AiPackBuilder.Dropped(e.toUiText()))
                } catch (e: Exception) {
                    // Catching here keeps one failing root from throwing out of its async block
                    // and cancelling its siblings and awaitAll.
                    found to Result.failure(AiPackBuilder.Dropped(e.toUiText()))
                }
            }
        }
    }.awaitAll()
