package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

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
