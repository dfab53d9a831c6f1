package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.skins.PlayerLookup
import com.allavel.launcher.features.skins.SkinDownloader
import com.allavel.launcher.features.skins.SkinSources
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

/** The user's friends as the whitelist dialog lists them, each with the Minecraft name of the profile they share. */
internal suspend fun friendPlayers(services: AppServices, friends: FriendsService): List<FriendPlayer> {
    if (friends.state.value.overview == null) runCatching { friends.refresh() }
    // Besides https links, the configured Mojang session host (which a run may point at a local address).
    val downloader = SkinDownloader(services.http) { uri ->
        SkinSources.isAllowedByPolicy(uri) || uri.toString().startsWith("${services.endpoints.mojangSession}/")
    }
    val lookup = PlayerLookup(downloader, services.endpoints)
    return friends.state.value.overview?.friends.orEmpty().map { f ->
        // The Minecraft name is looked up from the shared profile id; an unknown one stays null.
        val name = f.mcUuid?.let { uuid -> runCatching { lookup.byUuid(uuid).name }.getOrNull() }
        FriendPlayer(userId = f.userId, friendName = f.name, uuid = f.mcUuid, mcName = name)
    }
}

/** Adds the selected friends to the whitelist and ops lists, then reports the result. */
internal suspend fun syncFriendsWhitelist(
    players: State<List<FriendPlayer>>,
    whitelist: SnapshotStateMap<String, Boolean>,
    ops: SnapshotStateMap<String, Boolean>,
    applyChanges: suspend (PlayerListKind, List<Pair<String, String>>) -> Unit,
    services: AppServices,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val all = players.value ?: emptyList()
    val eligible = all.filter { it.canAdd }
    // Only friends passing canAdd and ticked in the map are sent. A friend with no entry in the
    // map counts as unticked.
    val wl = eligible.filter { whitelist[it.userId] == true }.map { it.mcName!! to it.uuid!! }
    val op = eligible.filter { ops[it.userId] == true }.map { it.mcName!! to it.uuid!! }
    // Whitelist is applied before ops. If it throws, ops is skipped and the error is reported. An
    // empty list skips its call.
    val r = runCatching {
        if (wl.isNotEmpty()) applyChanges(PlayerListKind.WHITELIST, wl)
        if (op.isNotEmpty()) applyChanges(PlayerListKind.OPS, op)
    }
    r.onSuccess {
        // Counted by distinct UUID, so a friend in both lists counts once: 2 whitelisted with 1 of
        // them opped gives 2.
        val added = (wl + op).map { it.second }.distinct().size
        services.notifier.info(UiText.of(LocalExtrasStrings.friendsAdded, added))
        onDismiss()
    }
    r.exceptionOrNull()?.let { services.notifier.error(it.toUiText()) }
    busy.value = false
}
