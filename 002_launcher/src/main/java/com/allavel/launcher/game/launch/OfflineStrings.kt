/*
 * Holds the user-facing message for when offline play is unavailable for an account.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/** User-facing text for offline play. */
object OfflineStrings {
    /**
     * Passes the English text first and the Spanish text second.
     */
    val unavailable = Tr(
        "Offline play is not available for this account. Sign in again when you are online.",
        "Jugar sin conexión no está disponible para esta cuenta. Vuelve a iniciar sesión cuando tengas conexión.",
    )
}
