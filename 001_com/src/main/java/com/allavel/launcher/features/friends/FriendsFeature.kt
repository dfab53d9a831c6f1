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

/** The Friends navigation section. */
object FriendsFeature : Feature {
    override val id = "friends"
    override val order = 35
    override val title = FriendsStrings.title
    override val icon = Icons.Outlined.Group
    override val selectedIcon = Icons.Filled.FilledGroup
    // Gated behind a beta switch.
    override val beta = BetaFeature.FRIENDS

    @Composable override fun Content(context: FeatureContext) = FriendsScreen(context)

    /** Friend plumbing that runs regardless of which section is active. */
    @Composable override fun ShellEffects(context: FeatureContext) {
        val services = context.services

        // Install the navigation hooks and start the background services once.
        LaunchedEffect(Unit) {
            val friends = FriendsService.of(services)
            friends.openPanel = { context.navigator.selectSection(id) }
            friends.openChat = { friendId ->
                context.navigator.selectSection(id)
                context.navigator.push(FriendChatDestination(friendId))
            }
            friends.startPolling()
            FriendChatService.of(services).start()
            // The party service needs the shell before it starts.
            val party = PartyService.of(services)
            party.shell = context.shell
            party.start()
            PlaySessionService.of(services).start()
        }

        // A pending join shows its dialog no matter which section is active.
        val joinService = remember(services) { FriendJoinService.of(services) }
        val pending by joinService.pending.collectAsState()
        // Dismissing sets pending to null, which removes the dialog until a new join arrives.
        pending?.let { FriendJoinDialog(context, it) { joinService.pending.value = null } }

        // Profile showcase: while the beta switch is on and a user is known,
        // sync the showcase whenever either changes.
        val showcaseOn = rememberBeta(BetaFeature.PROFILE_SHOWCASE)
        // Null while the overview or its me entry is missing, so the showcase sync waits for a
        // known user. The effect below reruns only when this id changes, not on every state
        // update.
        val meId = FriendsService.of(services).state.collectAsState().value.overview
            ?.me?.userId
        LaunchedEffect(showcaseOn, meId) {
            // Turning the switch off only skips later syncs; nothing here undoes an earlier one.
            if (!showcaseOn || meId == null) return@LaunchedEffect
            Showcase.sync(services)
        }

        // "friend" deep links: hand the parsed code to the service and open
        // the section; an unparseable link shows an error.
        DisposableEffect(Unit) {
            services.deepLinks.register("friend") { uri ->
                val code = FriendsLogic.parseFriendInput(uri.toString())
                if (code == null) {
                    services.notifier.error(
                        UiText.of(FriendsStrings.badLink))
                } else {
                    FriendsService.of(services).pendingLink.value = code
                    context.navigator.selectSection(id)
                }
            }
            // Unregistering on dispose keeps the handler, which captures this context, from
            // outliving the shell effects.
            onDispose { services.deepLinks.unregister("friend") }
        }
    }
}
