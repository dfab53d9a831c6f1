package com.allavel.launcher.features.hosting.cloud

/** État du chargement de la liste des serveurs cloud. */
internal sealed interface ServersLoad {
    data object Loading : ServersLoad
    data class Loaded(val servers: List<CloudServer>) : ServersLoad

    /** L'accès API n'est pas activé. */
    data object AccessNotEnabled : ServersLoad
    /**
     * Kept separate from AccessNotEnabled, which is not treated as an Error.
     */
    data class Error(val error: Throwable) : ServersLoad
}
