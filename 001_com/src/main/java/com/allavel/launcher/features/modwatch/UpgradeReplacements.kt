package com.allavel.launcher.features.modwatch

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import com.allavel.launcher.content.Candidate
import com.allavel.launcher.features.testlab.upgrade.UpgradeCheck
import com.allavel.launcher.features.testlab.upgrade.UpgradeItem

/**
 * Corrections appliquées aux résultats de la vérification
 * (`lockKey` → candidat résolu) ; [apply] bascule la ligne affichée sur
 * le projet résolu. `mutableStateMapOf` : ajouter une correction
 * déclenche la recomposition des lignes.
 */
@Stable
class UpgradeReplacements {
    val picks = mutableStateMapOf<String, Candidate>()

    fun apply(check: UpgradeCheck): UpgradeCheck {
        // With no picks, the same check object is returned.
        if (picks.isEmpty()) return check
        return check.copy(items = check.items.map { item: UpgradeItem ->
            val repl = picks[item.file.lockKey] ?: return@map item
            // The reason is cleared so the row no longer shows it once a replacement is picked.
            item.copy(title = repl.projectTitle, candidate = repl, missing = null)
        })
    }
}
