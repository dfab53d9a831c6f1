/*
 * Saves only the edited startup variables whose values differ from the loaded ones.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.allavel.launcher.features.cloud.api.Startup
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class StartupSaveVariablesAction(
    private val vm: StartupViewModel,
    private val edits: SnapshotStateMap<String, String>,
    private val startup: Startup,
) {
    suspend operator fun invoke(): ActionResult {
        // Variables A=1, B=2 with edits A=1, B=3 send only B=3; an edit whose key is absent from
        // the variables makes first throw.
        val changed = edits.filter { (k, v) ->
            startup.variables.first { it.key == k }.value != v
        }
        return vm.saveVariables(changed)
    }
}
