package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.modtools.check.PendingCheck
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Collector for the pending pre-launch check stream. A null value means nothing is pending and
 * leaves the window as it is.
 */
internal class PendingCheckCollector(
    private val policy: LaunchWindowPolicy,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val visibleDelegate: MutableState<Boolean>,
) : FlowCollector<PendingCheck?> {
    override suspend fun emit(value: PendingCheck?) {
        // Any pending check, including one already present when collection starts, brings the launcher forward.
        if (value != null) show(policy, focusRequests, visibleDelegate)
    }
}
