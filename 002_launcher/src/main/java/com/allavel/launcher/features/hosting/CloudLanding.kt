package com.allavel.launcher.features.hosting

/**
 * The landing branch a hosting-feature body renders, computed by the pure [cloudLanding].
 *
 * [SignedOut] is decided first: a signed-out user never reaches [Loading].
 */
internal sealed interface CloudLanding<out T> {
    /** No session: the user has to sign in before a list can load. */
    data object SignedOut : CloudLanding<Nothing>

    /** Signed in, no list and no error yet. */
    data object Loading : CloudLanding<Nothing>

    /**
     * An empty list still counts as Loaded, never as Loading.
     */
    data class Loaded<T>(val servers: List<T>) : CloudLanding<T>

    /** A failure the user must be told about. */
    data class Failed(val error: Throwable) : CloudLanding<Nothing>
}

/** A loaded list wins over an error; with neither, the state is [CloudLanding.Loading]. */
internal fun <T> cloudLanding(signedIn: Boolean, servers: List<T>?, error: Throwable?): CloudLanding<T> = when {
    !signedIn -> CloudLanding.SignedOut
    servers != null -> CloudLanding.Loaded(servers)
    // Reached only when servers is null, so an error never hides a list already shown.
    error != null -> CloudLanding.Failed(error)
    else -> CloudLanding.Loading
}
