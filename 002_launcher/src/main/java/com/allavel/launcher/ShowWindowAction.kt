package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Wraps show() as a () -> Unit callback with the three values it needs.
 */
private class ShowWindowAction(
    private val policy: LaunchWindowPolicy,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val visibleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(policy, focusRequests, visibleDelegate)
    }
}
