/*
 * Wraps one server's player lists and chat in two loaders and exposes moderation and chat sending.
 * act checks and trims the name, runs the action, reloads the lists and turns the outcome into a
 * user message. say sends trimmed text and then reloads chat.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.api.ChatMessage
import com.allavel.launcher.features.cloud.api.PlayerAction
import com.allavel.launcher.features.cloud.api.PlayerLists
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.ServersApi
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.toAction
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope

class PlayersViewModel(
    private val api: ServerControl,
    private val serverId: String,
    scope: CoroutineScope,
) {
    /**
     * A null roster from api.players becomes four empty lists, so the loader never holds null.
     */
    val lists: Loader<PlayerLists> = Loader(scope) { api.players(serverId) ?: PlayerLists(emptyList(), emptyList(), emptyList(), emptyList()) }
    val chat: Loader<List<ChatMessage>> = Loader(scope) { api.chat(serverId) }

    suspend fun act(action: PlayerAction, player: String, reason: String? = null): ActionResult {
        val target = player.trim()
        // The trimmed name is checked, so " Steve " passes and is sent as "Steve". A rejected name
        // never reaches the api or reloads the lists.
        if (!ServersApi.PLAYER_NAME.matches(target)) {
            return ActionResult.Error(UserFacingException(UiText.of(CloudStrings.badPlayerName)))
        }
        val result = attempt { api.playerAction(serverId, action, target, reason) }
        // Runs after the action whether it succeeded or failed.
        lists.load()
        // Falls back to the trimmed name when the server returns no message.
        return result.toAction { message ->
            UiText.of(CloudStrings.playerDone, message ?: target)
        }
    }

    suspend fun say(text: String): ActionResult {
        // Blank text counts as done without calling the api or reloading chat.
        if (text.isBlank()) return ActionResult.Done(null)
        val result = action { api.say(serverId, text.trim()) }
        chat.load()
        return result
    }

    companion object {
        /**
         * 10,000 ms is ten seconds.
         */
        const val POLL_MS = 10_000L
    }
}
