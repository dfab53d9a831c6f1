/*
 * Invites a member by email with the role held in state, then reports the view model's result
 * through the app notifier.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.MemberRole
import com.allavel.launcher.features.cloud.ui.showResult

/** Invite un membre et notifie le résultat. */
private suspend fun inviteMember(
    services: AppServices,
    model: MembersViewModel,
    email: String,
    role: MutableState<MemberRole>,
) {
    // The role is read at call time.
    services.notifier.showResult(model.invite(email, role.value))
}
