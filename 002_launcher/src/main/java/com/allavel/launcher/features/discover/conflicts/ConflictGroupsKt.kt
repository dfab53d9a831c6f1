@file:JvmName("ConflictGroupsKt")

package com.allavel.launcher.features.discover.conflicts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The installed-mod index used for overlap checks, or null when the conflict-search beta
 * is off, there is no instance, or the instance has no content snapshot yet.
 */
@Composable
fun rememberConflictIndex(
    context: FeatureContext,
    instanceId: String?,
): List<ConflictGroups.Installed>? {
    // Returns before subscribing to snapshots when the beta is off or no instance is selected.
    if (!rememberBeta(BetaFeature.CONFLICT_SEARCH) || instanceId == null) return null
    val snapshots by context.services.content.snapshots.collectAsState()
    val snapshot = snapshots[instanceId] ?: return null
    // Keyed on the snapshot, so the files are re-parsed only when a new snapshot arrives, not on
    // each recomposition.
    return remember(snapshot) { ConflictGroups.installed(snapshot.files) }
}
