/*
 * Keeps the cloud account screens' state in four Loader fields and a one-shot flow that holds a
 * newly created API key. Mutations run the API call through action or attempt, then reload the one
 * Loader whose data they change, so the view reads from the server again rather than patching
 * local state. createKey stores its result in newKey from inside the action block, and the value
 * stays there until dismissNewKey sets it back to null.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.CloudAccountStrings
import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.AccountApi
import com.allavel.launcher.features.cloud.api.ApiKey
import com.allavel.launcher.features.cloud.api.NewApiKey
import com.allavel.launcher.features.cloud.api.Notification
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.loadTogether
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Pure view-state for referral/notifications/settings/api-keys (mutations reload; secret shown once). */
class AccountViewModel(private val api: AccountApi, scope: CoroutineScope) {
    val referral = Loader(scope) { api.referral() }
    val notifications = Loader(scope) { api.notifications() }
    val settings = Loader(scope) { api.settings() }
    val keys = Loader(scope) { api.apiKeys() }

    private val _newKey = MutableStateFlow<NewApiKey?>(null) // shown once, then discarded
    val newKey = _newKey.asStateFlow()

    suspend fun loadAll() {
        loadTogether(notifications, referral, settings, keys)
    }

    suspend fun claim(code: String): ActionResult = when (val r = attempt { api.claim(code) }) {
        is Attempt.Failed -> ActionResult.Error(r.error)
        is Attempt.Ok -> {
            // The server answers with (ok, message): reload the referral state,
            // then report success only on ok, otherwise the server's reason.
            val (ok, message) = r.value
            referral.load()
            if (ok) ActionResult.Done(UiText.of(CloudAccountStrings.claimed))
            else ActionResult.Error(UserFacingException(UiText.Raw(message ?: "-")))
        }
    }

    /**
     * No success text is passed here, unlike the settings and revoke calls; the notifications
     * Loader reloads once action returns, whether its result is Done or Error.
     */
    suspend fun markRead(n: Notification): ActionResult =
        action { api.markRead(n.id) }.also { notifications.load() }

    suspend fun markAllRead(): ActionResult =
        action { api.markAllRead() }.also { notifications.load() }

    suspend fun setAi(enabled: Boolean): ActionResult =
        action(UiText.of(CloudBillingStrings.saved)) { api.setAiEnabled(enabled) }.also { settings.load() }

    suspend fun setMarketing(optIn: Boolean): ActionResult =
        action(UiText.of(CloudBillingStrings.saved)) { api.setMarketing(optIn) }.also { settings.load() }

    suspend fun createKey(name: String, scopes: List<String>, days: Int?): ActionResult {
        // This check runs before any request, so a blank name or an empty scope list returns an
        // error with no API call and no reload of keys.
        if (name.isBlank() || scopes.isEmpty()) return ActionResult.Error(UserFacingException(UiText.of(CloudAccountStrings.keyName)))
        // The assignment sits inside the action block, so if createApiKey throws, newKey keeps
        // whatever it held before.
        val r = action { _newKey.value = api.createApiKey(name, scopes, days) }
        // This runs whatever r holds, so the key list is refreshed even after a failed create.
        keys.load()
        return r
    }

    /** The plaintext secret is shown once, then cleared. */
    fun dismissNewKey() {
        _newKey.value = null
    }

    suspend fun revoke(k: ApiKey): ActionResult =
        action(UiText.of(CloudAccountStrings.revoked)) { api.revokeApiKey(k.id) }.also { keys.load() }
}
