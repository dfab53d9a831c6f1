/*
 * Keeps a server's member list loaded through a Loader tied to the given scope, and offers invite
 * and remove actions against the backend. Each action returns its outcome as an ActionResult;
 * after a backend call it reloads the list, so the shown members reflect the attempt.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudCommunityStrings
import com.allavel.launcher.features.cloud.api.Member
import com.allavel.launcher.features.cloud.api.MemberRole
import com.allavel.launcher.features.cloud.api.Members
import com.allavel.launcher.features.cloud.api.MembersApi
import com.allavel.launcher.features.cloud.api.MembersBackend
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

import kotlinx.coroutines.CoroutineScope

/** État liste des membres + actions invite / remove. */
class MembersViewModel(private val api: MembersBackend, private val serverId: String, scope: CoroutineScope) {

    val members: Loader<Members> = Loader(scope) { api.list(serverId) }

    suspend fun invite(email: String, role: MemberRole): ActionResult {
        // The email is trimmed only for this check and the success message; api.invite receives
        // the raw value. A rejected address returns an Error before any backend call or reload.
        if (!MembersApi.EMAIL.matches(email.trim())) {
            return ActionResult.Error(UserFacingException(UiText.of(CloudCommunityStrings.badEmail)))
        }
        val result = action(UiText.of(CloudCommunityStrings.invited, email.trim())) { api.invite(serverId, email, role) }
        // The list is reloaded once action returns, whatever result it produced.
        members.load()
        return result
    }

    suspend fun remove(m: Member): ActionResult {
        val result = action { api.remove(serverId, m.uuid) }
        members.load()
        return result
    }
}
