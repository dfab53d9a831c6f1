package com.allavel.launcher.core.curseforge

/** One search the user has configured. */
data class CfSearchQuery(
    val text: String = "",
    val cls: CfClass = CfClass.MODS,
    /** Exact game version, e.g. "1.21.10". Null = any. */
    val gameVersion: String? = null,
    val loader: CfLoader? = null,
    /** Category id within [cls]. Null = any. */
    val categoryId: Int? = null,
    val sort: CfSort = CfSort.POPULARITY,
    /** Zero-based page. */
    val index: Int = 0,
    val pageSize: Int = PAGE_SIZE,
) {
    /** Render to the flat query parameters the backend / CurseForge expects. */
    fun parameters(): List<Pair<String, String>> = buildList {
        add("classId" to cls.id.toString())
        // Blank text adds no searchFilter; otherwise it is trimmed, then cut to 100 characters, so
        // a 150-character query sends only its first 100.
        if (text.isNotBlank()) add("searchFilter" to text.trim().take(100))
        // The version is sent verbatim; no format check happens here.
        gameVersion?.let { add("gameVersion" to it) }
        // The loader is only sent for mods and modpacks.
        if (cls == CfClass.MODS || cls == CfClass.MODPACKS) {
            // For any other class a set loader is dropped without error.
            loader?.let { add("modLoaderType" to it.id.toString()) }
        }
        categoryId?.let { add("categoryId" to it.toString()) }
        add("sortField" to sort.field.toString())
        add("sortOrder" to sort.order)
        add("index" to index.toString())
        add("pageSize" to pageSize.toString())
    }

    companion object {
        const val PAGE_SIZE = 20

        /** Upper bound on the results a search can page through. */
        const val MAX_RESULTS = 10_000
    }
}
