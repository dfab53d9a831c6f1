package com.allavel.launcher.content

/**
 * Decides which slice of an item's changelog to show given the current and
 * target versions. Upgrades show everything between (exclusive current,
 * inclusive target) newest-first, capped at [max]; otherwise only the version
 * being installed is shown.
 */
object Changelogs {
    const val MAX = 10

    fun <T> between(
        newestFirst: List<T>,
        id: (T) -> String,
        currentId: String?,
        targetId: String,
        max: Int = MAX,
    ): List<T> {
        val target = newestFirst.indexOfFirst { id(it) == targetId }
        if (target < 0) return emptyList()
        // A null or unlisted current id becomes -1, so only the target entry is shown.
        val current = currentId?.let { cur -> newestFirst.indexOfFirst { id(it) == cur } } ?: -1
        // A higher index is older. With [v5, v4, v3, v2], current v2 (3) and target v4 (1), this
        // gives [v4, v3].
        return if (current > target) newestFirst.subList(target, current).take(max)
        else listOf(newestFirst[target])
    }
}
