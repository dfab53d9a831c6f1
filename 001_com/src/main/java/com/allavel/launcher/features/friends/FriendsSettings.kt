package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.FriendAlerts
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.SettingSwitch
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Longest bio the profile dialog accepts, in characters. */
private const val BIO_MAX = 200

/** Most favourite servers a profile lists. */
private const val SERVERS_MAX = 5

/**
 * "Your profile and settings": edit the profile, what friends may see (stored on the server) and
 * which friend notifications this launcher shows (local settings).
 */
@Composable
fun FriendsSettingsCard(context: FeatureContext, friends: FriendsService, me: FriendsMe) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    var editing by remember { mutableStateOf(false) }
    // Each privacy switch sends only its own key.
    fun privacy(key: String, on: Boolean) {
        scope.launch { friends.updateMe(buildJsonObject { put(key, on) }) }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(FriendsStrings.settingsTitle(), style = MaterialTheme.typography.titleSmall)
            SectionTitle(FriendsStrings.yourProfile())
            Text(
                me.bio?.takeIf { it.isNotBlank() } ?: FriendsStrings.noBio(),
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(onClick = { editing = true }) { Text(FriendsStrings.editProfile()) }

            SectionTitle(FriendsStrings.privacy())
            Text(FriendsStrings.privacyHint(), style = MaterialTheme.typography.bodySmall)
            val p = me.privacy
            SettingSwitch(FriendsStrings.showGame(), p.showGame, { privacy("show_game", it) }, description = FriendsStrings.showGameHint())
            SettingSwitch(FriendsStrings.showActivity(), p.showActivity, { privacy("show_activity", it) }, description = FriendsStrings.showActivityHint())
            SettingSwitch(FriendsStrings.appearOffline(), p.invisible, { privacy("invisible", it) }, description = FriendsStrings.appearOfflineHint())

            SectionTitle(FriendsStrings.notifications())
            Selector(
                FriendsStrings.onlineAlerts(),
                FriendAlerts.entries.toList(),
                settings.friendOnlineAlerts,
                { a: FriendAlerts ->
                    when (a) {
                        FriendAlerts.OFF -> FriendsStrings.alertsOff
                        FriendAlerts.FAVORITES -> FriendsStrings.alertsFavorites
                        FriendAlerts.ALL -> FriendsStrings.alertsAll
                    }.resolve(language)
                },
                { a -> services.settings.update { it.copy(friendOnlineAlerts = a) } },
                Modifier.fillMaxWidth(),
            )
            SettingSwitch(
                FriendsStrings.messageNotifications(), settings.friendMessageNotifications,
                { v -> services.settings.update { it.copy(friendMessageNotifications = v) } },
            )
            SettingSwitch(
                FriendsStrings.messageSound(), settings.friendMessageSound,
                { v -> services.settings.update { it.copy(friendMessageSound = v) } },
            )
            Text(FriendsStrings.mutedHint(), style = MaterialTheme.typography.bodySmall)
        }
    }
    if (editing) EditProfileDialog(context, friends, me, onDismiss = { editing = false })
}

/** Bio, favourite servers and the Minecraft head; saved in one profile update. */
@Composable
private fun EditProfileDialog(context: FeatureContext, friends: FriendsService, me: FriendsMe, onDismiss: () -> Unit) {
    val services = context.services
    var bio by remember { mutableStateOf(me.bio.orEmpty()) }
    var servers by remember { mutableStateOf(me.favoriteServers.joinToString("\n")) }
    var showHead by remember { mutableStateOf(me.mcUuid != null) }
    val account = services.microsoft.active
    val serverList = servers.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val serversOk = serverList.size <= SERVERS_MAX && serverList.all { FriendsLogic.validServer(it) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(FriendsStrings.editProfile()) },
        text = {
            Column(Modifier.widthIn(min = 360.dp, max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    bio,
                    { bio = it.take(BIO_MAX) },
                    Modifier.fillMaxWidth(),
                    label = { Text(FriendsStrings.bioField(BIO_MAX)) },
                    minLines = 2,
                    maxLines = 4,
                )
                OutlinedTextField(
                    servers,
                    { servers = it },
                    Modifier.fillMaxWidth(),
                    label = { Text(FriendsStrings.favoriteServersField()) },
                    isError = !serversOk,
                    minLines = 2,
                    maxLines = 5,
                )
                if (!serversOk) {
                    Text(FriendsStrings.badServers(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (account != null) {
                    SettingSwitch(
                        FriendsStrings.showHead(), showHead, { showHead = it },
                        description = FriendsStrings.showHeadHint(account.name),
                    )
                } else {
                    Text(FriendsStrings.noMinecraftAccount(), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = serversOk,
                onClick = {
                    val changes = buildJsonObject {
                        val clean = ChatRules.clean(bio, false).take(BIO_MAX)
                        if (clean.isEmpty()) put("bio", JsonNull) else put("bio", clean)
                        putJsonArray("favorite_servers") { serverList.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
                        if (account != null) {
                            if (showHead) put("mc_uuid", account.id) else put("mc_uuid", JsonNull)
                        }
                    }
                    onDismiss()
                    // Outlives this dialog; the result is shown by the notifier.
                    services.scope.launch { saveProfileChanges(friends, changes) }
                },
            ) { Text(FriendsStrings.save()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
