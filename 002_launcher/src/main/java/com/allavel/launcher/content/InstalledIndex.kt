package com.allavel.launcher.content

/**
 * Décide, pour une fiche de marketplace, si le contenu est déjà installé.
 *
 * Deux niveaux de correspondance :
 * 1. Même PROJET (identifiant) chez la source de la fiche — la certitude.
 * 2. Chez une AUTRE source : slug normalisé IDENTIQUE **et titre équivalent**
 *    (voir [sameTitle]), uniquement pour les fichiers sans référence chez la
 *    source de la fiche. Le slug seul ne suffit pas.
 *
 * [updates] : sha1 local → identifiant de la version plus récente.
 */
class InstalledIndex(files: List<ContentFile>, private val updates: Map<String, String> = emptyMap()) {

    // Par source : fichiers groupés par identifiant de projet, puis par slug normalisé.
    private val byProject: Map<ContentProvider, Map<String, List<ContentFile>>> =
        ContentProvider.entries.associateWith { p ->
            files.filter { it.ref(p) != null }.groupBy { it.ref(p)!!.projectId }
        }
    /**
     * Empty normalized slugs are dropped so blank slugs never match each other.
     */
    private val bySlug: Map<ContentProvider, Map<String, List<ContentFile>>> =
        ContentProvider.entries.associateWith { p ->
            files.mapNotNull { f ->
                f.ref(p)?.slug?.let(::normalize)?.takeIf { it.isNotEmpty() }?.let { it to f }
            }.groupBy({ it.first }, { it.second })
        }

    fun of(provider: ContentProvider, projectId: String, slug: String? = null, title: String? = null): InstalledState? {
        // 1) Même projet, certitude.
        byProject.getValue(provider)[projectId]?.let { return stateOf(it, provider, null) }
        // 2) Autre source : même slug normalisé, titre équivalent, fichier sans référence chez provider.
        val k = slug?.let(::normalize)?.takeIf { it.isNotEmpty() } ?: return null
        for (other in ContentProvider.entries) {
            if (other == provider) continue
            // A file with its own reference at provider belongs to another project there, so only
            // files unknown to provider can match by slug.
            val match = bySlug.getValue(other)[k].orEmpty().filter { f ->
                f.ref(provider) == null && sameTitle(f.ref(other)?.title, title)
            }
            // The first other source in enum order wins.
            if (match.isNotEmpty()) return stateOf(match, other, other)
        }
        return null
    }

    private fun stateOf(files: List<ContentFile>, provider: ContentProvider, otherSource: ContentProvider?): InstalledState {
        // Prefers an enabled copy when several files match; first() cannot fail, since groups and
        // matches are never empty.
        val f = files.firstOrNull { it.enabled } ?: files.first()
        val newer = f.sha1?.let { updates[it] }
        // DISABLED wins over UPDATE_AVAILABLE.
        val status = if (!f.enabled) InstalledStatus.DISABLED
            else if (newer != null) InstalledStatus.UPDATE_AVAILABLE else InstalledStatus.INSTALLED
        return InstalledState(
            status = status,
            file = f,
            version = f.ref(provider)?.versionNumber?.takeIf { it.isNotBlank() },
            newVersion = newer,
            otherSource = otherSource,
        )
    }

    companion object {
        /**
         * "Fabric-API" gives "fabricapi".
         */
        fun normalize(s: String?): String = s.orEmpty().lowercase().filter { it.isLetterOrDigit() }

        /** Titres normalisés d'au moins 3 caractères, égaux ou l'un préfixe de l'autre. */
        fun sameTitle(a: String?, b: String?): Boolean {
            val x = normalize(a)
            val y = normalize(b)
            // Null titles normalize to "" and fail the length check. "Sodium Extra" vs "Sodium"
            // gives "sodiumextra" and "sodium", a prefix, so they match.
            return x.length >= 3 && y.length >= 3 && (x == y || x.startsWith(y) || y.startsWith(x))
        }
    }
}

/** Marque un contenu installé comme ayant une mise à jour ; les autres états restent inchangés. */
fun InstalledState.withUpdate(newVersion: String): InstalledState =
    if (status == InstalledStatus.INSTALLED) copy(status = InstalledStatus.UPDATE_AVAILABLE, newVersion = newVersion)
    else this
