package com.allavel.launcher.features.servers.recommend

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.DIRECTORY_SOURCES
import com.allavel.launcher.features.servers.LocalFilters
import com.allavel.launcher.features.servers.ServerFeed
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.SourceFeed
import com.allavel.launcher.features.servers.SourceFilter
import com.allavel.launcher.features.servers.UnifiedSort
import com.allavel.launcher.features.servers.ui.SourcePager
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Recommended server pool: every directory source is queried unfiltered and, when known, for the top version,
 * both sorted by players. Cached for [TTL_MS].
 */
@Stable
class ServerRecommendations(private val scope: CoroutineScope, internal var pager: SourcePager, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val log = LoggerFactory.getLogger(ServerRecommendations::class.java)
    var pool by mutableStateOf<List<ServerListing>?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<UiText?>(null)
        private set
    private var loadedAt = 0L
    private var loadedVersion: String? = null
    private var job: Job? = null
    fun ensureLoaded(topVersion: String?, force: Boolean = false) {
        // Reuse the pool while it is younger than the TTL and was loaded for the same top version.
        val fresh = pool != null && (clock() - loadedAt < TTL_MS) && loadedVersion == topVersion
        // force only skips the freshness check; a load that is still running is never restarted,
        // so a forced call during it is dropped.
        if ((!fresh || force) && job?.isActive != true) job = scope.launch { load(topVersion) }
    }

    suspend fun load(topVersion: String?) {
        loading = true; error = null
        // Unfiltered seed + the top-version query, both sorted by players.
        val queries = listOfNotNull(BrowseQuery(sort = UnifiedSort.PLAYERS), topVersion?.let { BrowseQuery(sort = UnifiedSort.PLAYERS, version = it) })
        var failure: Throwable? = null
        val pages = coroutineScope {
            queries.flatMap { q ->
                DIRECTORY_SOURCES.map { source ->
                    async {
                        // A failed page is logged and recorded, not propagated; cancellation still is.
                        try {
                            // Only the first page of each query is fetched.
                            source to pager.page(source, q, 0).items
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            log.warn("Recommendation candidates from {} ({}) failed: {}", source, q.version ?: "any version", e.message)
                            // Only one failure is kept, whichever is written last.
                            failure = e
                            null
                        }
                    }
                }
            }.awaitAll().filterNotNull()
        }
        // The error is shown only when no source answered at all; partial failures still replace
        // the pool. On total failure the old pool and loadedAt stay, so the next ensureLoaded
        // retries.
        if (pages.isEmpty() && failure != null) {
            error = failure!!.toUiText()
        } else {
            pool = combine(pages)
            loadedAt = clock()
            loadedVersion = topVersion
        }
        loading = false
    }

    companion object {
        /**
         * 10 × 60,000 ms = 600,000 ms, ten minutes.
         */
        const val TTL_MS = 10 * 60_000L

        /** Groups the candidate pages per directory source, de-duplicated by key, and merges them like the unfiltered sort-by-players feed, keeping every item. */
        fun combine(pages: List<Pair<ServerSource, List<ServerListing>>>): List<ServerListing> {
            val feeds = DIRECTORY_SOURCES.associateWith { source ->
                val items = pages.filter { it.first == source }.flatMap { it.second }.distinctBy { it.key }
                // Totals equal the item count, so each feed is treated as fully loaded.
                SourceFeed(source, items, items.size, items.size)
            }
            // Passing the full count as the limit keeps every item in the merge.
            val all = feeds.values.sumOf { it.items.size }
            return ServerFeed.merge(feeds, BrowseQuery(sort = UnifiedSort.PLAYERS), LocalFilters(), SourceFilter.ALL, all).items
        }
    }
}
