package com.allavel.launcher.features.discover.languages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.features.discover.SearchModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * What is known about the languages of modpacks, per project id: asked of the backend in
 * batches of at most 20 ids, each id once.
 */
class PackLanguagesService(private val source: PackLanguagesSource, private val scope: CoroutineScope) {
    private val _states = MutableStateFlow<Map<String, PackLanguageState>>(emptyMap())
    val states: StateFlow<Map<String, PackLanguageState>> = _states.asStateFlow()

    /** Asks for the ids not known or asked for yet; a failed batch marks its ids unavailable. */
    fun request(projectIds: List<String>) {
        val fresh = projectIds.filter { PackLanguageRules.isProjectId(it) && it !in _states.value }.distinct()
        if (fresh.isEmpty()) return
        _states.update { m -> m + fresh.associateWith { PackLanguageState.Checking(null) } }
        fresh.chunked(20).forEach { batch ->
            scope.launch {
                val result = try {
                    source.fetch(batch)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                _states.update { m ->
                    m + batch.associateWith { id ->
                        val data = result?.items?.get(id)
                        if (data != null) PackLanguageState.Ready(data) else PackLanguageState.Unavailable(null)
                    }
                }
            }
        }
    }
}

/** The language the search filters modpacks by, or null when it does not filter by language. */
val SearchModel.activeLanguage: String?
    get() = language.takeIf { query.type == ProjectType.MODPACK }

/** The language badge of a result ("Deutsch 95%"), while the search filters by a language. */
@Composable
fun languageBadge(model: SearchModel, projectId: String): String? {
    val locale = model.activeLanguage ?: return null
    val service = LocalAppServices.current.packLanguages
    val states by service.states.collectAsState()
    LaunchedEffect(projectId) { service.request(listOf(projectId)) }
    val ready = states[projectId] as? PackLanguageState.Ready ?: return null
    return PackLanguageRules.badge(ready.data, locale)
}
