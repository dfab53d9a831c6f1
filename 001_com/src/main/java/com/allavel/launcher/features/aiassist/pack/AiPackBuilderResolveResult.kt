/*
 * Resolves one pack suggestion into a Modrinth mod with a chosen release, or records why it was
 * dropped. Within a semaphore permit, it looks the project up by slug, or else by a one-hit search
 * limited to mods for the Minecraft version and loader. It then checks the project type and picks
 * a version from the content source. Appends to the shared dropped list are synchronized so
 * concurrent calls can write to it.
 */
package com.allavel.launcher.features.aiassist.pack

import com.allavel.launcher.content.ContentSource
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ReleaseChannel
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun AiPackBuilder.resolveSuggestion(
    suggestion: PackSuggestion,
    gate: Semaphore,
    minecraftVersion: String,
    loader: LoaderType,
    dropped: ArrayList<DroppedSuggestion>,
    source: ContentSource,
    instance: Instance,
): Result<Found?> = gate.withPermit {
    try {
        // If the slug lookup returns null, the query search still runs, because the elvis also
        // covers a slug that finds nothing.
        val project: Project? =
            suggestion.slug?.let { modrinth.projectOrNull(it) }
                ?: suggestion.query?.let { q ->
                    val facets : List<List<String>> = listOf(
                        listOf("project_type:mod"),
                        listOf("versions:$minecraftVersion"),
                        loader.compatibleIds.map { "categories:$it" },
                    )
                    // Only the top hit is kept, and it is fetched again as a full Project.
                    modrinth.search(q, facets, limit = 1).hits.firstOrNull()
                        ?.let { modrinth.projectOrNull(it.projectId) }
                }

        if (project == null) {
            synchronized(dropped) {
                dropped += DroppedSuggestion(suggestion.label, UiText.of(AiAssistStrings.notOnModrinth))
            }
            // A successful null means the suggestion was dropped, which differs from a failure.
            return@withPermit Result.success(null)
        }
        if (project.projectType != "mod") {
            synchronized(dropped) {
                dropped += DroppedSuggestion(project.title, UiText.of(AiAssistStrings.notAMod))
            }
            return@withPermit Result.success(null)
        }
        // Returns null when no candidate exists; otherwise chooses by release channel.
        val root = ReleaseChannel.preferred(source.candidates(project.id, instance, ProjectType.MOD)) { it.channel }
        if (root == null) {
            synchronized(dropped) {
                dropped += DroppedSuggestion(
                    project.title,
                    UiText.of(AiAssistStrings.noVersionFor, minecraftVersion, loader.displayName),
                )
            }
            Result.success(null)
        } else {
            Result.success(
                Found(suggestion, project.id, project.slug, project.title.ifBlank { project.id }, project.description, project.iconUrl, root)
            )
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate; other failures become a failed result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
