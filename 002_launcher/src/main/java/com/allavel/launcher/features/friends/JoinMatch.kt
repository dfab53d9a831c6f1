package com.allavel.launcher.features.friends

import com.allavel.launcher.instances.Instance

/**
 * Výsledek hledání instance pro připojení ke kamarádovi.
 */
sealed interface JoinMatch {

    /** Primární: existující [instance], nalezená z důvodu [reason]. */
    data class Existing(val instance: Instance, val reason: MatchReason) : JoinMatch

    /**
     * Druhotné: nainstalovat modpack [projectId] ve verzi [versionId] z Modrinthu.
     * [older] je starší verze stejného modpacku, nebo `null`, pokud žádná není.
     */
    data class InstallModrinth(
        val projectId: String,
        val versionId: String,
        val older: Instance? = null,
    ) : JoinMatch

    /** Připojení přes sdílený kód [code]. */
    data class JoinShared(val code: String) : JoinMatch

    /** Záložní: hledání podle hry. */
    data object ByGame : JoinMatch
}
