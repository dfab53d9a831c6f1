package com.allavel.launcher.features.servers.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.DIRECTORY_SOURCES
import com.allavel.launcher.features.servers.LocalFilters
import com.allavel.launcher.features.servers.MergeResult
import com.allavel.launcher.features.servers.ServerFeed
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.SourceFeed
import com.allavel.launcher.features.servers.SourceFilter
import com.allavel.launcher.features.servers.UnifiedCategory
import com.allavel.launcher.features.servers.api.AnyServerConfig
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.slf4j.LoggerFactory

/**
 * The server-browser controller: one snapshot-backed source of truth for query, filters, per-source
 * feeds and pagination. Composables observe the state; the merge is a [derivedStateOf]; async work
 * runs in coroutines, gated by a [Mutex] ([fillLock]) and discarded across reloads by the [generation] job.
 */
@Stable
class ServerBrowser(private val scope: CoroutineScope, internal var pager: SourcePager) {

    // ── Snapshot state ───────────────────────────────────────────────────
    var query by mutableStateOf(BrowseQuery())
        private set
    var filters by mutableStateOf(LocalFilters())
        private set
    var sourceFilter by mutableStateOf(SourceFilter.ALL)
        private set
    var feeds by mutableStateOf(DIRECTORY_SOURCES.associateWith { SourceFeed(it) })
        private set
    var limit by mutableStateOf(PAGE)
        private set

    /** Unified categories built by [loadCatalogs]; empty until it completes. */
    var categories by mutableStateOf<List<UnifiedCategory>>(emptyList())
        private set

    /** The AnyServer config loaded by [loadCatalogs], or null if unavailable. */
    var anyServerConfig by mutableStateOf<AnyServerConfig?>(null)
        private set

    /** Whether the browse has been started. */
    var started by mutableStateOf(false)
        private set

    // ── Derived (memoized merge) ─────────────────────────────────────────
    private val merged: MergeResult by derivedStateOf { ServerFeed.merge(feeds, query, filters, sourceFilter, limit) }
    val result: MergeResult get() = merged
    val items: List<ServerListing> get() = merged.items
    /** The directories actually being queried for the current query/filters. */
    val shownSources: List<ServerSource>
        get() = ServerFeed.hiddenSources(query, filters).let { hidden ->
            DIRECTORY_SOURCES.filter { it in sourceFilter.sources && it !in hidden }
        }
    /** Directories excluded from the active query. */
    val hiddenByFilters: Set<ServerSource> get() = ServerFeed.hiddenSources(query, filters)
    /** Whether any queried source is loading. */
    val loading: Boolean get() = shownSources.any { feeds.getValue(it).loading }
    /**
     * A source counts as loaded once its total is known or it has failed.
     */
    val loaded: Boolean get() = shownSources.all { feeds.getValue(it).let { f -> f.total != null || f.error != null } }
    /** More can be loaded while nothing is loading and any queried source can advance. */
    val canLoadMore: Boolean get() = !loading && shownSources.any { feeds.getValue(it).hasMore }
    /**
     * Unknown totals count as zero.
     */
    val total: Int get() = shownSources.sumOf { feeds.getValue(it).total ?: 0 }

    // ── Internal ─────────────────────────────────────────────────────────
    private var generation: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    /** Serializes the fill loop. */
    private val fillLock = Mutex()
    private var debounce: Job? = null
    /** Whether [loadCatalogs] has run; reset when both catalogs fail so the next reload retries. */
    private var catalogsLoaded = false

    private val log = LoggerFactory.getLogger(ServerBrowser::class.java)

    fun ensureLoaded() {
        if (!started) reload()
    }

    /** Updates the search text and reloads after a short debounce. */
    fun updateSearch(value: String) {
        query = query.copy(search = value)
        // Each keystroke cancels the pending reload. The query updates at once, but fetching waits
        // 400 ms.
        debounce?.cancel()
        debounce = scope.launch {
            delay(400)
            reload()
        }
    }

    /** A query change: restart discovery immediately. */
    fun updateQuery(transform: BrowseQuery.() -> BrowseQuery) {
        query = query.transform()
        reload()
    }

    /** A local-only filter change re-filters in place and fills without reloading. */
    fun updateFilters(transform: LocalFilters.() -> LocalFilters) {
        filters = filters.transform()
        fill()
    }

    fun selectSource(filter: SourceFilter) {
        sourceFilter = filter
        // A new source selection starts from one page again.
        limit = PAGE
        fill()
    }

    // ── Engine ───────────────────────────────────────────────────────────

    fun reload() {
        debounce?.cancel()
        generation.cancel()
        // The new job is a child of the scope's Job, so cancelling the scope also cancels fills.
        // As a SupervisorJob, one failing fill does not cancel the others.
        generation = SupervisorJob(scope.coroutineContext[Job])
        started = true
        limit = PAGE
        feeds = DIRECTORY_SOURCES.associateWith { SourceFeed(it) }
        if (!catalogsLoaded) loadCatalogs()
        fill()
    }

    fun loadMore() {
        if (canLoadMore) {
            // Grows from whichever is larger. Example: limit 24 with 30 merged items gives 54.
            limit = maxOf(limit, items.size) + PAGE
            fill()
        }
    }

    private fun updateFeed(source: ServerSource, job: Job? = null, transform: (SourceFeed) -> SourceFeed) {
        synchronized(this) {
            // Fetches from a cancelled generation are dropped because their job is no longer the
            // current one. A null job always applies. The lock keeps concurrent fetches from
            // losing each other's copy of the map.
            if (job == null || job === generation) feeds = feeds + (source to transform(feeds.getValue(source)))
        }
    }

    fun retry(source: ServerSource) {
        updateFeed(source) { it.copy(error = null) }
        fill()
    }

    /**
     * Fetches the AnyServer config and then the Modrinth categories, best-effort: a failure on either only
     * logs a warning and that side stays null. If both fail, [catalogsLoaded] is reset so the next reload retries.
     */
    private fun loadCatalogs() {
        // Set before the launch so a reload during the fetch does not start a second catalog load.
        catalogsLoaded = true
        scope.launch {
            // The pager is read once so both calls use the same instance even if pager is
            // replaced.
            val p = pager
            val config = runCatching { p.anyServerConfig() }.getOrElse {
                log.warn("AnyServer.pro config unavailable: {}", it.message)
                null
            }
            val slugs = runCatching { p.modrinthCategories() }.getOrElse {
                log.warn("Modrinth categories unavailable: {}", it.message)
                null
            }
            anyServerConfig = config
            categories = ServerFeed.unifiedCategories(config?.categories, slugs)
            // Any partial result counts as loaded. Only a double failure allows a retry.
            if (config == null && slugs == null) catalogsLoaded = false
        }
    }

    /**
     * Fetches pages for the needed sources, for up to [MAX_ROUNDS] rounds, until the merge holds [limit]
     * items or no needed source can advance.
     */
    private fun fill() {
        val job = generation
        // Launching in the captured generation job lets reload cancel this fill. Concurrent fill
        // calls queue on fillLock and each re-merges before fetching.
        scope.launch(job) {
            fillLock.withLock {
                // MAX_ROUNDS caps fetching at four rounds per call, even if the filters keep
                // rejecting items.
                repeat(MAX_ROUNDS) {
                    val resultLocal = ServerFeed.merge(feeds, query, filters, sourceFilter, limit)
                    // Sources already loading or at their end are skipped, so an empty list means
                    // nothing more can be fetched this round.
                    val needs = resultLocal.needs.filter { feeds.getValue(it).hasMore && !feeds.getValue(it).loading }
                    if (resultLocal.items.size >= limit || needs.isEmpty()) return@withLock
                    val q = query
                    // The query is read once per round so every parallel fetch in it uses the same
                    // query, and the round waits for all of them before merging again.
                    coroutineScope { needs.map { async { fetch(it, q, job) } }.awaitAll() }
                }
            }
        }
    }

    private suspend fun fetch(source: ServerSource, q: BrowseQuery, job: Job) {
        // The offset is read before the loading flag is set and is also used in the failure log.
        val offset = feeds.getValue(source).offset
        updateFeed(source, job) { it.copy(loading = true, error = null) }
        try {
            val page = pager.page(source, q, offset)
            updateFeed(source, job) {
                // This builds on the feed's current offset. Example: offset 40 with 0 consumed
                // pins the total at 40.
                val consumed = it.offset + page.consumed
                it.copy(
                    items = (it.items + ServerFeed.orderPage(page.items, q.sort)).distinctBy { listing -> listing.key },
                    offset = consumed,
                    // A page that consumed nothing pins the total at the current offset.
                    total = if (page.consumed == 0) consumed else page.total,
                    loading = false,
                )
            }
        } catch (t: CancellationException) {
            // Clears the loading flag, then rethrows so cancellation still propagates.
            updateFeed(source, job) { it.copy(loading = false) }
            throw t
        } catch (t: Throwable) {
            log.warn("{} page at offset {} failed: {}", source, offset, t.message)
            updateFeed(source, job) { it.copy(loading = false, error = t.toUiText()) }
        }
    }

    /** Resolves when the current fill is complete. */
    suspend fun awaitIdle() {
        while (true) {
            // Fills launched while waiting become new children, so this loops until none are
            // active. generation is re-read on each pass, so a reload switches to the new job.
            val active = generation.children.filter { it.isActive }.toList()
            if (active.isEmpty()) return
            active.forEach { it.join() }
        }
    }

    companion object {
        /** Merged listings per page. */
        const val PAGE = 24
        /** Modrinth page size. */
        const val MODRINTH_PAGE = 20
        /** AnyServer page size. */
        const val ANYSERVER_PAGE = 24
        private const val MAX_ROUNDS = 4
    }
}
