package com.allavel.launcher.features.discover.conflicts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Fichiers installes d'une instance, prepares une fois par snapshot pour l'index
 * des conflits. Null si la beta est coupee, sans instance ou sans snapshot.
 */
@Composable
fun rememberConflictIndex(
    context: FeatureContext,
    instanceId: String?,
): List<ConflictGroups.Installed>? {
    val betaOn = rememberBeta(BetaFeature.CONFLICT_SEARCH)
    if (!betaOn || instanceId == null) return null
    val snapshots by context.services.content.snapshots.collectAsState()
    // With no snapshot yet for this instance the result is null, the same as when the beta is off.
    val snapshot = snapshots[instanceId] ?: return null
    // Keyed on the snapshot, so the installed list is rebuilt only when this instance's snapshot
    // changes, not on every recomposition.
    return remember(snapshot) { ConflictGroups.installed(snapshot.files) }
}
