package com.allavel.launcher.features.modtools.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfSearchQuery
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.curseforge.CurseForgeException
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.curseforge.CfSearchModel
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.discover.modrinth.search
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
 * Store de la recherche unifiée (Modrinth + CurseForge) : requête partagée, flux
 * PAR FOURNISSEUR (feed indépendant par source, fusionné par [UnifiedFeed]),
 * voie instance, pagination et défilement.
 *
 * La génération ([generation]) rejette les résultats d'une requête obsolète ;
 * la limite d'affichage ([limit]) croît de [PAGE] au fil du défilement sur une
 * requête donnée.
 */
@Stable
class UnifiedSearchModel(
    private val modrinth: ModrinthClient,
    private val curseforge: CurseForgeApi,
    appScope: CoroutineScope,
    initial: UnifiedQuery,
) {
    /**
     * Work resumes on the main dispatcher, so the job map and feed writes after a suspension stay
     * on one thread.
     */
    private val scope = appScope + Dispatchers.Main

    var query: UnifiedQuery by mutableStateOf(initial)
        private set

    /** Texte tapé en direct (avant déclenchement de la recherche). */
    var text: String by mutableStateOf(initial.text)
        private set

    val feeds = mutableStateMapOf<UnifiedSource, ProviderFeed>()

    /** Lien externe par id de projet Modrinth (page "sources", si renseignée).
     *  Rempli par le batch projects de [fetchModrinth] à chaque page Modrinth,
     *  puis transmis au merge. */
    private val sourceUrls = mutableStateMapOf<String, String>()

    /** Quota d'affichage. Croît au défilement, se remet à [PAGE] à chaque
     *  requête. */
    var limit by mutableIntStateOf(PAGE)
        private set

    var loadedOnce by mutableStateOf(false)
        internal set

    /** État de défilement de la grille, remis en haut à chaque requête. */
    val listState = LazyListState()

    private val jobs = HashMap<UnifiedSource, Job>()
    private var debounce: Job? = null
    /** Incrémenté à chaque [submit] ; les fetches capturent la valeur de
     *  lancement et n'écrivent dans les feeds que si rien n'a changé. */
    internal var generation = 0

    private val mergeState: State<UnifiedMerge> = derivedStateOf {
        // Snapshots are taken so the merge recomputes when feeds, sort, limit or links change.
        UnifiedFeed.merge(feeds.toMap(), query.sort, limit, sourceUrls.toMap())
    }

    fun merged(): UnifiedMerge = mergeState.value

    val loading: Boolean
        get() = feeds.values.any { it.loading }

    fun onTextChange(value: String) {
        text = value
        debounce?.cancel()
        debounce = scope.launch {
            delay(DEBOUNCE_MS)
            submit(query.copy(text = value))
        }
    }

    fun setType(type: ProjectType) {
        // The live text is applied at once instead of waiting for the debounce.
        if (type != query.type) submit(query.copy(text = text, type = type))
    }

    fun setSort(sort: UnifiedSort) {
        if (sort != query.sort) submit(query.copy(text = text, sort = sort))
    }

    fun setTarget(instance: Instance?) {
        // Targets are compared by id; clearing to null from null does nothing.
        if (instance?.id != query.target?.id) submit(query.copy(text = text, target = instance))
    }

    /** Charge la 1re page à l'ouverture de l'onglet (no-op si déjà fait). */
    fun ensureLoaded() {
        // No submit happens if a result has already arrived or feeds already exist.
        if (!loadedOnce && feeds.isEmpty()) submit(query)
    }

    /** Fin de grille atteinte : interroger les sources qui en ont besoin ;
     *  sinon élargir le quota si tout est déjà affiché, puis interroger
     *  celles qui en ont besoin pour le nouveau quota. */
    fun loadMore() {
        val cur = merged()
        if (cur.needs.isNotEmpty()) {
            cur.needs.forEach { fetch(it, generation) }
            return
        }
        // A new page is only granted once the quota is full: 20 items shown with limit 20 gives
        // limit 40. The merge is then read again, because it recomputes with the new limit and may
        // need more sources.
        if (cur.items.size >= limit) limit += PAGE
        merged().needs.forEach { fetch(it, generation) }
    }

    /** Réessaie une source en erreur. */
    fun retry(source: UnifiedSource) {
        val feed = feeds[source] ?: return
        // The error is cleared first, because fetch launches from the feed it reads.
        feeds[source] = feed.copy(error = null)
        fetch(source, generation)
    }

    private fun submit(next: UnifiedQuery) {
        query = next
        // Generation is bumped before cancelling, so any job that still completes finds a mismatch
        // and leaves the fresh feeds untouched.
        generation++
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        feeds.clear()
        limit = PAGE
        listState.requestScrollToItem(0)
        UnifiedSource.entries.forEach {
            // Each feed must exist before fetch, which returns at once for a missing source.
            feeds[it] = ProviderFeed()
            fetch(it, generation)
        }
    }

    /** Charge la page suivante d'un fournisseur (no-op si occupé/épuisé). */
    private fun fetch(source: UnifiedSource, gen: Int) {
        // The loading flag is set before launch, so repeated loadMore calls while a page is in
        // flight return here instead of fetching the same offset twice.
        val feed = feeds[source] ?: return
        if (feed.loading || !feed.hasMore) return
        if (jobs[source]?.isActive == true) return
        // Pas de classe CurseForge pour ce type : ce n'est pas une erreur,
        // la source est simplement absente de la recherche.
        if (source == UnifiedSource.CURSEFORGE && CfClass.of(query.type) == null) {
            feeds[source] = feed.copy(total = 0)
            return
        }
        feeds[source] = feed.copy(loading = true, error = null)
        // The query is captured now so a later submit cannot change the parameters of a request
        // already started.
        val q = query
        jobs[source] = scope.launch {
            try {
                val next = when (source) {
                    UnifiedSource.MODRINTH -> fetchModrinth(q, feed)
                    UnifiedSource.CURSEFORGE -> fetchCurseForge(q, feed)
                }
                // Seul un feed encore à jour reçoit le résultat.
                if (gen == generation) {
                    feeds[source] = next
                    loadedOnce = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen == generation) {
                    feeds[source] = if (e is CurseForgeException && e.notConfigured) {
                        feed.copy(loading = false, disabled = true)
                    } else {
                        feed.copy(loading = false, error = e.toUiText())
                    }
                    loadedOnce = true
                }
            }
        }
    }

    private suspend fun fetchModrinth(q: UnifiedQuery, feed: ProviderFeed): ProviderFeed {
        val base = SearchQuery(
            query = q.text, type = q.type,
            sort = q.sort.modrinth, offset = feed.offset, limit = PAGE,
        )
        val sq = q.target?.let { SearchQuery.forInstance(it, q.type, base) } ?: base
        val page = modrinth.search(sq)
        // La page de recherche n'expose pas source_url : on enrichit via un
        // batch projects sur les ids de la page. Best-effort : en cas d'échec,
        // pas de liens externes.
        runCatching { modrinth.projects(page.hits.map { it.projectId }) }
            .getOrNull()?.forEach { p -> p.sourceUrl?.let { sourceUrls[p.id] = it } }
        // Déduplication par id : un projet déjà reçu sur une page précédente
        // n'est pas ajouté une seconde fois.
        val known = feed.modrinth.map { it.projectId }.toHashSet()
        return feed.copy(
            modrinth = feed.modrinth + page.hits.filter { it.projectId !in known },
            offset = feed.offset + page.hits.size,
            // Page vide : la source est épuisée, le total se fige à l'offset
            // atteint.
            total = if (page.hits.isEmpty()) feed.offset else page.totalHits,
            loading = false,
        )
    }

    private suspend fun fetchCurseForge(q: UnifiedQuery, feed: ProviderFeed): ProviderFeed {
        // Never null here, since fetch returns before launching when the type has no CurseForge
        // class.
        val cls = CfClass.of(q.type)!!
        val base = CfSearchQuery(
            text = q.text, cls = cls,
            sort = q.sort.curseforge, index = feed.offset, pageSize = PAGE,
        )
        val sq = q.target?.let { CfSearchModel.forInstance(it, base) } ?: base
        val page = curseforge.search(sq)
        val known = feed.curseforge.map { it.id }.toHashSet()
        val fresh = page.data.filter { it.id !in known }
        val totalKnown = feed.curseforge + fresh
        // Le total annoncé est plafonné à 10 000.
        val total = page.pagination.totalCount.coerceAtMost(10_000L).toInt()
        return feed.copy(
            curseforge = totalKnown,
            offset = feed.offset + page.data.size,
            total = if (page.data.isEmpty()) feed.offset else total,
            loading = false,
        )
    }

    companion object {
        const val PAGE = 20
        const val DEBOUNCE_MS = 350L

        val TYPES = listOf(
            ProjectType.MOD,
            ProjectType.MODPACK,
            ProjectType.RESOURCE_PACK,
            ProjectType.SHADER,
        )
    }
}
