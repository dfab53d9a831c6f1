/*
 * Holds the observable state of a CurseForge search and fetches its pages through CurseForgeApi.
 * Each new search goes through submit, which resets paging to the first page, cancels the running
 * job and increments generation. fetch compares its captured generation with the current one
 * before writing any state, so replies from superseded searches are dropped. loadMore appends
 * further pages under the same generation. Typing waits DEBOUNCE_MS before fetching, while filter,
 * class and target changes fetch at once.
 */
package com.allavel.launcher.features.curseforge

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.curseforge.CurseForgeException
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * État/logique de recherche CurseForge : texte + filtres + vue, résultats paginés,
 * contexte d'instance. Déclenchement automatique : le texte débouncé, les
 * combos immédiatement ; chaque requête annule la précédente, et une barrière de
 * génération jette toute réponse périmée.
 */
@Stable
class CfSearchModel(
    private val api: CurseForgeApi,
    appScope: CoroutineScope,
    initial: CfSearchQuery,
) {
    /**
     * Adding Dispatchers.Main makes every fetch write results and snapshot state on the main
     * thread.
     */
    private val scope = appScope + Dispatchers.Main

    var query by mutableStateOf(initial)
        private set
    var text by mutableStateOf(initial.text) // champ live (avant debounce)
        private set

    /** Instance cible (version/loader des requêtes). */
    private var targetInstance: Instance? = null
    var targetInstanceId by mutableStateOf<String?>(null)
        private set

    val results = mutableStateListOf<CfMod>()
    var total by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<UiText?>(null)
        private set
    /** API non configurée → empty state de config plutôt qu'une erreur. */
    var notConfigured by mutableStateOf(false)
        private set
    var loadedOnce by mutableStateOf(false)
        private set

    val listState = LazyListState()

    /**
     * Results past 10000 count as unreachable, so with total 25000 paging stops at 10000 items.
     */
    val reachable get() = minOf(total, 10000)
    /**
     * This is false before the first load, so an empty initial list is not treated as the end.
     */
    val endReached get() = loadedOnce && results.size >= reachable

    private var job: Job? = null
    /**
     * Only submit increments this. loadMore reuses the current value, so an appended page is
     * discarded if a new search started meanwhile.
     */
    private var generation = 0

    /** Frappe du champ : reflété tout de suite, requête débouncée. */
    fun onTextChange(value: String) {
        text = value
        submit(query.copy(text = value), DEBOUNCE_MS)
    }

    /** Changement de filtre/vue : immédiat. */
    fun update(transform: (CfSearchQuery) -> CfSearchQuery) {
        // This uses the live text rather than query.text, so a pending debounced edit survives a
        // filter change.
        submit(transform(query).copy(text = text), debounceMillis = 0)
    }

    /** Changement de vue : réinitialise le tri et réapplique le contexte d'instance. */
    fun setClass(cls: CfClass) {
        if (cls == query.cls) return
        // Sort goes back to POPULARITY, and forInstance is reapplied because it sets a loader only
        // for MODS.
        val reset = query.copy(cls = cls, sort = CfSort.POPULARITY).let { q ->
            targetInstance?.let { forInstance(it, q) } ?: q
        }
        submit(reset, debounceMillis = 0)
    }

    fun setTarget(instance: Instance?) {
        targetInstance = instance
        targetInstanceId = instance?.id
        // Clearing the target also drops the version and loader filters.
        val q = if (instance != null) forInstance(instance, query)
        else query.copy(gameVersion = null, loader = null)
        submit(q, debounceMillis = 0)
    }

    fun ensureLoaded() {
        // This starts a search only if nothing has loaded yet and no fetch is running.
        if (loadedOnce || loading) return
        submit(query, debounceMillis = 0)
    }

    fun retry() {
        error = null
        // With no results, the search restarts from the first page. Otherwise the failed next page
        // is requested again.
        if (results.isEmpty()) submit(query, debounceMillis = 0) else loadMore()
    }

    fun loadMore() {
        // An error stops paging until retry clears it.
        if (loading || endReached || error != null || notConfigured) return
        val gen = generation
        val next = query.copy(
            index = results.size,
            pageSize = minOf(20, reachable - results.size).coerceAtLeast(1),
        )
        job = scope.launch { fetch(next, gen, append = true) }
    }

    /** Nouvelle recherche depuis le début : annule la précédente, débounce optionnel, barrière de génération. */
    private fun submit(next: CfSearchQuery, debounceMillis: Long) {
        // Results are cleared only when the fetch succeeds, so the old list stays visible while
        // the new one loads.
        query = next.copy(index = 0, pageSize = 20)
        job?.cancel()
        val gen = ++generation
        job = scope.launch {
            // Cancelling the job during this delay means a keystroke within 350 ms replaces the
            // earlier request before it is sent.
            if (debounceMillis > 0) delay(debounceMillis)
            fetch(query, gen, append = false)
        }
    }

    private suspend fun fetch(q: CfSearchQuery, gen: Int, append: Boolean) {
        loading = true
        error = null
        try {
            val page = api.search(q)
            // A stale reply writes nothing, and finally leaves loading to the newer job.
            if (gen != generation) return // une requête plus récente a pris le relais
            notConfigured = false
            if (!append) {
                results.clear()
                listState.requestScrollToItem(0)
            }
            // Ids already listed are skipped, so items shared by two pages are not duplicated.
            val seen = results.mapTo(HashSet()) { m -> m.id }
            results.addAll(page.data.filter { it.id !in seen })
            // An empty page sets total to the current count, which makes endReached true.
            // Otherwise totalCount is clamped into Int range.
            total = if (page.data.isEmpty()) results.size
            else page.pagination.totalCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            loadedOnce = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error.
            throw e
        } catch (t: Throwable) {
            if (gen == generation) {
                if (t is CurseForgeException && t.notConfigured) notConfigured = true
                else error = t.toUiText()
            }
        } finally {
            if (gen == generation) loading = false
        }
    }

    companion object {
        const val DEBOUNCE_MS = 350L

        /** Version de l'instance cible, et son loader pour les mods. */
        fun forInstance(instance: Instance, base: CfSearchQuery): CfSearchQuery =
            base.copy(
                gameVersion = instance.minecraftVersion,
                loader = if (base.cls == CfClass.MODS) CurseForgeCompat.loaderOf(instance.loader) else null,
            )
    }
}
