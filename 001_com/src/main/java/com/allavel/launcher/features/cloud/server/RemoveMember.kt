/*
 * Removes a member through the view model and reports the outcome through the app notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Member
import com.allavel.launcher.features.cloud.ui.showResult

/** Retire un membre et notifie le résultat. */
private suspend fun removeMember(
    services: AppServices,
    model: MembersViewModel,
    member: Member,
) {
    // The notification is shown only after remove returns.
    services.notifier.showResult(model.remove(member))
}
