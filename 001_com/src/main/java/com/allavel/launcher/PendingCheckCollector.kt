/*
 * Shows the main window whenever a non-null pending pre-launch check is emitted, so the user sees
 * the check.
 */
package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modtools.check.PendingCheck
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

class PendingCheckCollector(
    private val policy: LaunchWindowPolicy,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val visibleState: MutableState<Boolean>,
) : FlowCollector<PendingCheck?> {
    override suspend fun emit(value: PendingCheck?) {
        // Null emissions are ignored and leave the window as it is.
        if (value != null) {
            // The lambda lets showMainWindow write the shared visibility state without holding it
            // directly.
            showMainWindow(policy, focusRequests) { visibleState.value = it }
        }
    }
}
