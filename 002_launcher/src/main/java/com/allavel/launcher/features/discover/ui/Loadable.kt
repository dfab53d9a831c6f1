/*
 * Models a load state: still loading, ready with a value, or failed with displayable error text.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.i18n.UiText

/**
 * Covariant out T lets the Nothing-typed Loading and Failed stand in for any Loadable<T>.
 */
sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>
    data class Ready<T>(val value: T) : Loadable<T>
    data class Failed(val error: UiText) : Loadable<Nothing>
}
