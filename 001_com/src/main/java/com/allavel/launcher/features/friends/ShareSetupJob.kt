package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance

/**
 * The non-composable body of [ShareSetupDialog]'s confirm button, run in the dialog's
 * coroutine scope. Always clears [busy] and dismisses, whether sharing succeeds or
 * throws; an error is rethrown unchanged.
 */
internal suspend fun shareSetup(
    services: AppServices,
    friendId: String,
    inst: Instance,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    try {
        SetupSharing.share(services, friendId, inst)
    } finally {
        // Cleared before onDismiss runs, so busy is already false even if onDismiss itself throws.
        busy.value = false
        onDismiss()
    }
}
