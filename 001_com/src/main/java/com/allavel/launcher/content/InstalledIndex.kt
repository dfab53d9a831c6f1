package com.allavel.launcher.content

/**
 * Indeks zainstalowanych plików pogrupowanych per provider (po projectId i po znormalizowanym slugu).
 * [of] rozwiązuje wpis: dokładny ref → cross-source po identity (slug + title;
 * bez title brak dopasowania cross-source).
 */
class InstalledIndex(
    files: List<ContentFile>,
    private val updates: Map<String, String> = emptyMap(), // sha1 -> new version
) {
    private val byProject = ContentProvider.entries.associateWith { p ->
        files.filter { it.ref(p) != null }.groupBy { it.ref(p)!!.projectId }
    }
    private val bySlug = ContentProvider.entries.associateWith { p ->
        files.mapNotNull { f -> f.ref(p)?.slug?.let(::normalize)?.takeIf { it.isNotEmpty() }?.to(f) }
            .groupBy({ it.first }, { it.second })
    }

    fun of(
        provider: ContentProvider,
        projectId: String,
        slug: String? = null,
        title: String? = null,
    ): InstalledState? {
        byProject.getValue(provider)[projectId]?.let { return stateOf(it, provider, null) }
        // A slug that normalizes to empty gives no cross-source lookup.
        val key = slug?.let(::normalize)?.ifEmpty { null } ?: return null
        for (other in ContentProvider.entries.filter { it != provider }) {
            // Files that already carry a ref for the requested provider are skipped, because they
            // belong to a different project there.
            val matches = bySlug.getValue(other)[key].orEmpty().filter { f ->
                f.ref(provider) == null && sameTitle(f.ref(other)?.title, title)
            }
            // The first matching provider in entry order wins.
            if (matches.isNotEmpty()) return stateOf(matches, other, other)
        }
        return null
    }

    private fun stateOf(files: List<ContentFile>, provider: ContentProvider, otherSource: ContentProvider?): InstalledState {
        // Groups are never empty. An enabled duplicate wins over a disabled one.
        val file = files.firstOrNull { it.enabled } ?: files.first()
        val newVersion = file.sha1?.let { updates[it] }
        val status = when {
            !file.enabled -> InstalledStatus.DISABLED
            newVersion != null -> InstalledStatus.UPDATE_AVAILABLE
            else -> InstalledStatus.INSTALLED
        }
        return InstalledState(status, file, file.ref(provider)?.versionNumber?.ifBlank { null }, newVersion, otherSource)
    }

    companion object {
        fun normalize(s: String?): String = (s ?: "").lowercase().filter { it.isLetterOrDigit() }
        fun sameTitle(a: String?, b: String?): Boolean {
            val na = normalize(a); val nb = normalize(b)
            // Titles shorter than 3 normalized characters never match. A prefix in either
            // direction counts, so "Sodium" matches "Sodium Extra" ("sodium" is a prefix of
            // "sodiumextra").
            if (na.length < 3 || nb.length < 3) return false
            return na == nb || na.startsWith(nb) || nb.startsWith(na)
        }
    }
}
