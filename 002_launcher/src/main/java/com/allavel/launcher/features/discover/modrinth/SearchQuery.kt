package com.allavel.launcher.features.discover.modrinth

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * A search query, structured the way the UI thinks about it. It knows how to render
 * itself into the strings [ModrinthClient] needs; that mapping is pure, with no network.
 */
data class SearchQuery(
    val query: String = "",
    val type: ProjectType = ProjectType.MOD,
    val gameVersions: Set<String> = emptySet(),
    val loaders: Set<String> = emptySet(),
    val categories: Set<String> = emptySet(),
    val environments: Set<Environment> = emptySet(),
    val sort: SortIndex = SortIndex.RELEVANCE,
    val offset: Int = 0,
    val limit: Int = PAGE_SIZE,
) {
    /**
     * The facet groups in a fixed order: project type, game versions, loaders,
     * categories, then environments. Values inside each group are sorted, so equal
     * queries always render the same facets.
     */
    fun facets(): List<List<String>> = buildList {
        // Always the first group, so even an empty query is limited to one project type.
        add(listOf("project_type:${type.apiName}"))

        if (gameVersions.isNotEmpty()) {
            // One group, so any selected version matches. {"1.20.1", "1.19.2"} becomes
            // ["versions:1.19.2", "versions:1.20.1"].
            add(gameVersions.sorted().map { "versions:$it" })
        }

        // Only loaders the project type filters by count; each is searched as all the
        // ids compatible with it, falling back to its own id when it is unknown.
        val compatible = loaders
            .filter { it in type.filterLoaders }
            .flatMap { LoaderType.byId(it)?.compatibleIds ?: listOf(it) }
            .distinct()
            .sorted()
        // All compatible ids share one group, so any of them matches. The group is left out
        // entirely when it would be empty.
        if (compatible.isNotEmpty()) {
            add(compatible.map { "categories:$it" })
        }

        // Each category gets its own group, so a result must carry every chosen category, unlike
        // loaders.
        for (category in categories.sorted()) {
            add(listOf("categories:$category"))
        }

        // A side matches whether it is optional or required there.
        if (Environment.CLIENT in environments) {
            add(listOf("client_side:optional", "client_side:required"))
        }
        if (Environment.SERVER in environments) {
            add(listOf("server_side:optional", "server_side:required"))
        }
    }

    /** Ready to drop into the `facets` query parameter. */
    fun facetsJson(): String = ModrinthClient.facetsJson(facets())

    /** Ready for [ModrinthClient.search]. */
    fun parameters(): List<Pair<String, String>> =
        ModrinthClient.searchParameters(query, facets(), sort.apiName, offset, limit)

    companion object {
        /** How many results one page request asks for. */
        const val PAGE_SIZE = 20

        /**
         * A query pre-filtered to things that fit [instance]: its Minecraft version and,
         * when the type requires a loader match, its loader.
         *
         * [base] supplies every other field.
         */
        fun forInstance(
            instance: Instance,
            type: ProjectType,
            base: SearchQuery = SearchQuery(type = type),
        ): SearchQuery {
            // A null id, or a type without a loader match, clears any loaders set on base.
            val loader = instance.loader.modrinthId
            return base.copy(
                type = type,
                gameVersions = setOf(instance.minecraftVersion),
                loaders = if (type.requiresLoaderMatch && loader != null) setOf(loader) else emptySet(),
            )
        }
    }
}
