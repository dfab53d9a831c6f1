package com.allavel.launcher.features.modwatch

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfLoader
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.features.ratings.RatingTarget
import com.allavel.launcher.features.ratings.ratings
import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds functionally equivalent replacements for a mod on a given Minecraft
 * version and loader.
 *
 * The search space is **same version + same loader** (the compatibility target,
 * not the installed mod). Each candidate is scored by how many of its
 * meaningful categories it shares with the project's, so an unrelated mod that
 * shares only a generic tag ranks low.
 */
class ModAlternatives(private val services: AppServices) {

    suspend fun find(
        provider: ContentProvider,
        projectId: String,
        minecraftVersion: String,
        loader: LoaderType,
        exclude: Set<String>,
    ): List<Alternative> {
        val candidates =
            when (provider) {
                ContentProvider.MODRINTH -> modrinth(projectId, minecraftVersion, loader)
                ContentProvider.CURSEFORGE -> curseforge(projectId, minecraftVersion, loader)
            }
        // 1) Rank without ratings (no network) and bound the set, so ratings are
        //    only fetched for the shortlist rather than for every search hit.
        val shortlist = AlternativeRules.rank(candidates, exclude + projectId, TOP)
        // 2) Enrich only the shortlist with ratings, concurrently. The whole
        //    enrichment is timeboxed; on timeout the unrated shortlist is used.
        val enriched =
            withTimeoutOrNull(timeMillis = RATING_BUDGET) {
                // On timeout the whole scope is cancelled and every rating is dropped, even ones
                // that already arrived, so the result is either fully enriched or the plain
                // shortlist.
                coroutineScope {
                    shortlist.map { candidate ->
                        async {
                            val target =
                                RatingTarget.orNull(candidate.provider, candidate.projectId)
                                    ?: return@async candidate
                            val summary =
                                runCatching { services.ratings.summary(target) }.getOrNull()
                            // A rating is attached only when an average exists, stored as
                            // (average, count).
                            summary?.average
                                ?.let { candidate.copy(rating = it to summary.count) }
                                ?: candidate
                        }
                    }.awaitAll()
                }
            } ?: shortlist
        // 3) Final order: rank again, now taking ratings into account.
        return AlternativeRules.rank(enriched, exclude + projectId)
    }

    private suspend fun modrinth(
        projectId: String,
        mc: String,
        loader: LoaderType,
    ): List<Alternative> {
        val original = services.modrinth.project(projectId)
        val theirCategories =
            AlternativeRules.meaningful(original.categories + original.additionalCategories)
        // Without a meaningful category the category facet would be empty, so nothing is searched.
        if (theirCategories.isEmpty()) return emptyList()
        // Compatibility filters (project type, version, loader) plus any of the
        // project's meaningful categories.
        val facets = buildList {
            add(listOf("project_type:" + ProjectType.MOD.apiName))
            add(listOf("versions:" + mc))
            // Vanilla has no loader category to filter on.
            if (loader != LoaderType.VANILLA) add(listOf("categories:" + loader.id))
            add(theirCategories.map { "categories:$it" })
        }
        // Empty query, most downloaded first; only the first 25 hits are scored.
        return services.modrinth.search("", facets, index = "downloads", offset = 0, limit = 25).hits
            .map { hit ->
                Alternative(
                    provider = ContentProvider.MODRINTH,
                    projectId = hit.projectId,
                    title = hit.title,
                    description = hit.description,
                    iconUrl = hit.iconUrl,
                    downloads = hit.downloads,
                    follows = hit.follows,
                    // Score on the same meaningful-category axis used for the project.
                    sharedCategories = AlternativeRules.meaningful(hit.categories).count { it in theirCategories },
                )
            }
    }

    private suspend fun curseforge(
        projectId: String,
        mc: String,
        loader: LoaderType,
    ): List<Alternative> {
        // A project id that is not an integer cannot be a CurseForge id, so there are no
        // alternatives rather than an error.
        val id = projectId.toIntOrNull() ?: return emptyList()
        val original = services.curseforgeApi.mod(id)
        // Falls back to the first category when the primary one is not listed; with no categories
        // at all there is nothing to search by.
        val primary =
            original.categories.firstOrNull { it.id == original.primaryCategoryId }
                ?: original.categories.firstOrNull() ?: return emptyList()
        val cfLoader =
            when (loader) {
                LoaderType.FABRIC -> CfLoader.FABRIC
                LoaderType.QUILT -> CfLoader.QUILT
                LoaderType.FORGE -> CfLoader.FORGE
                LoaderType.NEOFORGE -> CfLoader.NEOFORGE
                // null means the search is not filtered by loader.
                LoaderType.VANILLA -> null
            }
        // Unlike the Modrinth path, every category counts here, generic ones included.
        val theirCategories = original.categories.map { it.id }.toSet() // CfCategory.id is Int
        return services.curseforgeApi.search(
            CfSearchQuery(
                cls = CfClass.MODS,
                gameVersion = mc,
                loader = cfLoader,
                categoryId = primary.id,
                sort = CfSort.DOWNLOADS,
                pageSize = 25,
            ),
        ).data.map { mod ->
            Alternative(
                provider = ContentProvider.CURSEFORGE,
                projectId = mod.id.toString(),
                title = mod.name,
                description = mod.summary,
                iconUrl = mod.iconUrl,
                downloads = mod.downloadCount,
                follows = mod.thumbsUpCount,
                // Raw Int ids on both sides.
                sharedCategories = mod.categories.count { it.id in theirCategories },
            )
        }
    }

    companion object {
        fun of(services: AppServices): ModAlternatives =
            services.feature(ModAlternatives::class) { ModAlternatives(services) }

        /**
         * Caps the shortlist, and with it the number of rating requests, at 10.
         */
        private const val TOP = 10

        /**
         * 3 seconds for all rating requests together, not per request.
         */
        private const val RATING_BUDGET = 3_000L
    }
}
