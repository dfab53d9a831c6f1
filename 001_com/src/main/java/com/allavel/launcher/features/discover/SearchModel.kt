package com.allavel.launcher.features.discover

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.discover.modrinth.search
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
 * État de la recherche Modrinth : requête soumise, texte du champ, résultats paginés, chargement et erreur.
 */
@Stable
class SearchModel(
    private val api: ModrinthClient,
    appScope: CoroutineScope,
    initial: SearchQuery,
) {
    /**
     * Dispatchers.Main keeps all snapshot state and list writes on the main thread.
     */
    private val scope = appScope + Dispatchers.Main

    var query by mutableStateOf(initial)
        private set

    // Texte AFFICHÉ dans le champ, mis à jour à chaque frappe ; [query].query reste le texte SOUMIS
    // (le déclencheur du fetch).
    var text by mutableStateOf(initial.query)
        private set

    var targetInstanceId by mutableStateOf<String?>(null)
        private set
    private var targetInstance: Instance? = null

    val results = mutableStateListOf<SearchHit>()
    var total by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<UiText?>(null)
        private set
    var loadedOnce by mutableStateOf(false)
        private set
    val listState = LazyListState()

    // Langue de FILTRE, distincte de l'UI. null = auto (toutes).
    var language by mutableStateOf<String?>(null)
        private set
    fun selectLanguage(locale: String?) { language = locale; autoPages = 0 }

    // Nombre d'auto-loads consécutifs (scroll-infini). Réinitialisé sur tout load user / nouvelle recherche.
    var autoPages by mutableIntStateOf(0)
        private set

    private var job: Job? = null
    private var generation = 0

    /**
     * False before the first load, even while total is 0, so an empty initial state does not count
     * as the end.
     */
    val endReached: Boolean get() = loadedOnce && results.size >= total

    fun onTextChange(value: String) {
        text = value  // la frappe met le champ à jour ICI, la recherche est débouncée
        // Each keystroke cancels the pending delayed job, so only text left unchanged for 350 ms
        // is fetched.
        submit(query.copy(query = value), DEBOUNCE_MS)
    }
    /**
     * Filters reuse the field text and skip the debounce, so pending typing is submitted at once.
     */
    fun update(transform: (SearchQuery) -> SearchQuery) = submit(transform(query).copy(query = text), 0)
    fun setType(type: ProjectType) {
        if (type == query.type) return
        val instance = targetInstance
        // Garde seulement les loaders valides pour le nouveau type.
        val kept = query.copy(
            type = type,
            loaders = query.loaders.filter { it in type.filterLoaders }.toSet(),
            gameVersions = emptySet(),
        )
        // Avec une instance cible, la query est reconstruite pour le nouveau type.
        val next = if (instance != null) SearchQuery.forInstance(instance, type, kept) else kept
        submit(next, 0)
    }
    fun setTarget(instance: Instance?) {
        targetInstance = instance; targetInstanceId = instance?.id
        val next = if (instance != null) SearchQuery.forInstance(instance, query.type, query)
                   else query.copy(categories = emptySet(), loaders = emptySet())
        submit(next, 0)
    }

    /** Premier chargement : no-op si déjà chargé ou en cours de chargement. */
    fun ensureLoaded() { if (!loadedOnce && !loading) submit(query, 0) }
    /** Nouvelle tentative : relance la requête courante, ou la page suivante si des résultats sont déjà affichés. */
    fun retry() {
        // Cleared first so the error guard in loadMore lets the next page through.
        error = null
        if (results.isEmpty()) submit(query, 0) else loadMore()
    }
    /** Page suivante.
     *  [auto] = déclenché par le scroll : incrémente le compteur [autoPages]. Un load user passe
     *  [auto]=false → reset du compteur. */
    fun loadMore(auto: Boolean = false) {
        // After an error, paging stays blocked until retry clears it.
        if (loading || endReached || error != null) return
        if (auto) autoPages++ else autoPages = 0
        // Paging does not bump the generation, so any submit made before this page returns
        // invalidates the append.
        val gen = generation
        // The offset counts kept rows, so 20 results shown means offset 20.
        val next = query.copy(offset = results.size)
        job = scope.launch { fetch(next, gen, append = true) }
    }

    private fun submit(next: SearchQuery, debounceMs: Long) {
        // Every new search restarts from the first page. Only loadMore sets a nonzero offset.
        query = next.copy(offset = 0)
        autoPages = 0   // nouvelle recherche soumise → compteur remis
        // Annule la recherche en cours ; la nouvelle génération rend ses résultats tardifs périmés.
        job?.cancel()
        generation++
        val gen = generation
        job = scope.launch {
            if (debounceMs > 0) delay(debounceMs)
            fetch(query, gen, append = false)
        }
    }

    private suspend fun fetch(q: SearchQuery, gen: Int, append: Boolean) {
        loading = true; error = null
        try {
            val response = api.search(q)
            // Checked after the suspending call: a submit made while this request ran has bumped
            // the generation, so these hits are dropped and do not overwrite the newer search.
            if (gen != generation) return  // requête périmée : une plus récente a pris la main
            if (!append) { results.clear(); listState.requestScrollToItem(0) }
            // Dédup défensif par [SearchHit.projectId] : un décalage d'offset entre deux pages ferait sinon
            // entrer deux fois le même projet dans la liste.
            val known = results.mapTo(HashSet()) { it.projectId }
            results.addAll(response.hits.filter { it.projectId !in known })
            // Page vide → total = ce qu'on a affiché (sinon endReached ne serait jamais atteint).
            total = if (response.hits.isEmpty()) results.size else response.totalHits
            loadedOnce = true
        } catch (cancelled: CancellationException) {
            // Only the current generation may clear loading. A cancelled older fetch finishes
            // after the newer one has set it to true.
            if (gen == generation) loading = false
            throw cancelled
        } catch (t: Throwable) {
            if (gen == generation) error = t.toUiText()   // une panne n'est jamais une liste vide
            if (gen == generation) loading = false
            return
        }
        if (gen == generation) loading = false
    }

    companion object { const val DEBOUNCE_MS = 350L }
}
