package com.allavel.launcher.features.friends

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.instances.Instance
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun scheduleDialogConfirm(
    instance: Instance?, at: Instant?, scope: CoroutineScope, services: AppServices,
    title: MutableState<String>, invited: MutableState<Set<String>>, server: MutableState<String>,
    sessions: PlaySessionService, onDismiss: () -> Unit,
) {
    // pack stays null when no instance is selected.
    val pack = instance?.let { FriendJoinRules.packOf(services, it) }
    // at!! throws if no time is picked; the confirm button below is enabled only when at is
    // non-null.
    val body = PlaySessionLogic.body(
        scheduleTitle(title),
        at!!,
        scheduleInvited(invited).toList(),
        instance, pack, scheduleServer(server),
    )
    // Creates the session in the background, then closes the dialog.
    scope.launch {
        sessions.create(body)
        // This runs only if create returns normally, so an exception leaves the dialog open.
        onDismiss()
    }
}

@Composable
private fun scheduleDialogConfirmButton(
    at: Instant?, serverOk: Boolean, titleOk: Boolean, instance: Instance?, services: AppServices,
    scope: CoroutineScope, sessions: PlaySessionService, onDismiss: () -> Unit,
    invited: MutableState<Set<String>>, title: MutableState<String>, server: MutableState<String>,
) {
    TextButton(
        onClick =
            remember(instance, services, at, scope, sessions, onDismiss) {
                {
                    scheduleDialogConfirm(
                        instance = instance, at = at, scope = scope, services = services,
                        title = title, invited = invited, server = server,
                        sessions = sessions, onDismiss = onDismiss,
                    )
                }
            },
        enabled =
            at != null && serverOk && titleOk &&
                scheduleInvited(invited).isNotEmpty() && scheduleInvited(invited).size <= 50,
    ) { Text(SocialStrings.schedule.resolve(Language.CURRENT)) }
}

@Composable private fun scheduleDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(SocialStrings.cancel.resolve(Language.CURRENT)) }
}

private fun scheduleTitleChanged(title: MutableState<String>, it: String) {
    // Input past 64 characters is cut off rather than rejected.
    setScheduleTitle(title, it.take(64))
}
private fun scheduleDateChanged(date: MutableState<String>, it: String) {
    setScheduleDate(date, it.take(10))
}
private fun scheduleTimeChanged(time: MutableState<String>, it: String) {
    setScheduleTime(time, it.take(5))
}

/** Libellé lisible d'une instance (`null` = aucune). */
private fun scheduleInstanceLabel(
    language: Language, instances: State<InstancesFile>, id: String?
): String =
    id?.let { sel ->
        scheduleDialogInstances(instances).instances.firstOrNull { it.id == sel }
            ?.let { "${it.name} · ${it.minecraftVersion} ${it.loader.displayName}" }
    } ?: SocialStrings.noInstance.resolve(language)

private fun scheduleInstanceChanged(instanceId: MutableState<String?>, it: String?) {
    setScheduleInstanceId(instanceId, it)
}

private fun scheduleServerChanged(server: MutableState<String>, it: String) {
    // Keeps at most 261 characters.
    setScheduleServer(server, it.take(261))
}

/**
 * Set semantics: adding an id already present, or removing an absent one, leaves the set
 * unchanged.
 */
private fun scheduleInviteToggled(friend: Friend, invited: MutableState<Set<String>>, on: Boolean) =
    setScheduleInvited(invited, if (on) scheduleInvited(invited) + friend.userId
    else scheduleInvited(invited) - friend.userId)
