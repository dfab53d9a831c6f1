package com.allavel.launcher.features.friends

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group as FilledGroup
import androidx.compose.material.icons.outlined.Group
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Friends panel. Besides its screen it wires the friends, chat, party and
 * play-session services into the shell and handles "friend" deep links.
 */
object FriendsFeature : Feature {
    override val id = "friends"
    override val order = 35
    override val title = FriendsStrings.title
    override val icon = Icons.Outlined.Group
    override val selectedIcon = Icons.Filled.FilledGroup

    /** Gated behind the Friends beta flag. */
    override val beta = BetaFeature.FRIENDS

    @Composable
    override fun Content(context: FeatureContext) {
        FriendsScreen(context)
    }

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        val s = context.services
        // Keyed on Unit, so the callbacks and service starts run once while ShellEffects stays
        // composed; the lambdas capture this first context.
        LaunchedEffect(Unit) {
            val friends = FriendsService.of(s)
            // Opening the panel selects this section.
            friends.openPanel = { context.navigator.selectSection(id) }
            // Opening a chat selects this section and pushes the DM chat.
            friends.openChat = { friendId ->
                context.navigator.selectSection(id)
                context.navigator.push(FriendChatDestination(friendId))
            }
            // Start polling the friends state.
            friends.startPolling()
            // Keep the DM chat service running.
            FriendChatService.of(s).start()
            // Give the party service the shell, then start it.
            val party = PartyService.of(s)
            party.shell = context.shell
            party.start()
            // Start the play-session service.
            PlaySessionService.of(s).start()
        }

        // Show the join prompt while a join is pending; dismissing clears it.
        val join = remember(s) { FriendJoinService.of(s) }
        val pending by join.pending.collectAsState()
        pending?.let { app ->
            FriendJoinDialog(context, app) { join.pending.value = null }
        }

        // While the showcase beta is on, sync the showcase once my user id is
        // known, and again whenever the flag or the id changes.
        val showcaseOn = rememberBeta(BetaFeature.PROFILE_SHOWCASE)
        // Collecting the whole state recomposes here on every friends update, but the effect below
        // restarts only when the id value itself changes.
        val myId = FriendsService.of(s).state
            .collectAsState().value.overview?.me?.userId
        // A change to either key cancels a sync still running and starts a new one; a null id or
        // the flag off skips syncing.
        LaunchedEffect(showcaseOn, myId) {
            if (showcaseOn && myId != null) Showcase.sync(s)
        }

        // Handle "friend" deep links: queue the parsed code and open this section.
        DisposableEffect(Unit) {
            // The handler is unregistered on dispose, so it never outlives this composition.
            s.deepLinks.register("friend") { uri ->
                val code = FriendsLogic.parseFriendInput(uri.toString())
                // An unparsable link only shows an error and leaves the section unchanged.
                if (code == null) {
                    s.notifier.error(UiText.of(FriendsStrings.badLink))
                } else {
                    // A second link arriving before this one is consumed overwrites it.
                    FriendsService.of(s).pendingLink.value = code
                    context.navigator.selectSection(id)
                }
            }
            onDispose { s.deepLinks.unregister("friend") }
        }
    }
}
