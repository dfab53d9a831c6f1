/*
 * Lists the servers saved in module.store, each with its result from module.pings; both are
 * collected as state, so a change to either recomposes the tab. Addresses are kept as text and
 * parsed with ServerAddress.parse wherever a ping is requested or looked up. A favorite whose
 * address does not parse is therefore never pinged and keeps showing as pinging. Three local
 * states drive the dialogs: adding, plus the favorite being renamed or removed. Each dialog clears
 * its state on confirm or dismiss. FavoriteRow turns a ping state into a status dot and a line of
 * text; AddFavoriteDialog checks the address before saving it.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.servers.FavoriteServer
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Favorites tab: servers saved by address or with a card's star, each with its live status;
 * add by address, rename, remove, and refresh every status.
 */
@Composable
fun FavoritesTab(context: FeatureContext) {
    // Remembered against services, like the Servers screen, so the lookup is repeated only when
    // the services object changes.
    val module = remember(context.services) { ServersModule.of(context.services) }
    val state by module.store.state.collectAsState()
    val pings by module.pings.state.collectAsState()
    var adding by remember { mutableStateOf(false) }
    // Null means no rename dialog. Otherwise it holds the favorite as it was when its Edit button
    // was clicked.
    var renaming by remember { mutableStateOf<FavoriteServer?>(null) }
    // Null means no remove dialog. Otherwise it holds the favorite whose Delete button was
    // clicked.
    var removing by remember { mutableStateOf<FavoriteServer?>(null) }
    val favorites = state.favorites

    // Each favorite is pinged when it first shows; the cache's TTL keeps repeats cheap.
    LaunchedEffect(favorites) {
        // The effect is keyed on the list, so every add, rename or remove requests all favorites
        // again, not only the new one. Favorites whose address does not parse are skipped.
        favorites.forEach { fav -> ServerAddress.parse(fav.address)?.let { module.pings.request(it) } }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { adding = true }) {
                Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(ServersStrings.addServer())
            }
            // The refresh button shows only when at least one favorite exists.
            if (favorites.isNotEmpty()) {
                // Unlike the effect above, this passes force = true for every parsed favorite.
                OutlinedButton(onClick = {
                    favorites.forEach { fav -> ServerAddress.parse(fav.address)?.let { module.pings.request(it, force = true) } }
                }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(ServersStrings.refresh())
                }
            }
        }
        if (favorites.isEmpty()) {
            EmptyState(Icons.Outlined.StarOutline, ServersStrings.favoritesEmpty(), ServersStrings.favoritesEmptyBody())
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by id keeps a row's identity when its name changes.
                items(favorites, key = { it.id }) { fav ->
                    val ping = ServerAddress.parse(fav.address)?.let { pings[module.pings.key(it)] }
                    // The ping is looked up under module.pings.key of the parsed address; a parse
                    // failure leaves it null. The callbacks only set state, and the dialogs below
                    // react to it.
                    FavoriteRow(fav, ping, onRename = { renaming = fav }, onRemove = { removing = fav })
                }
            }
        }
    }

    // The dialog's fields are remembered inside it, so closing and reopening it starts with empty
    // fields.
    if (adding) AddFavoriteDialog(module, onDismiss = { adding = false })
    // The dialog starts from the favorite's current name and renames by id. It then clears
    // renaming, which closes it.
    renaming?.let { fav ->
        TextFieldDialog(
            title = ServersStrings.renameServer(),
            label = ServersStrings.serverName(),
            initial = fav.name,
            onConfirm = { name -> module.store.renameFavorite(fav.id, name); renaming = null },
            onDismiss = { renaming = null },
        )
    }
    // Confirming removes by id, then clears removing to close the dialog; dismissing only clears
    // it.
    removing?.let { fav ->
        ConfirmDialog(
            title = ServersStrings.removeFavorite(),
            body = ServersStrings.removeFavoriteBody(fav.name),
            onConfirm = { module.store.removeFavorite(fav.id); removing = null },
            onDismiss = { removing = null },
            destructive = true,
        )
    }
}

@Composable
private fun FavoriteRow(fav: FavoriteServer, ping: PingState?, onRename: () -> Unit, onRemove: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only an Online state carries a status, so the favicon is null while pinging or
            // offline.
            val online = ping as? PingState.Online
            ServerIcon(null, 40.dp, favicon = online?.status?.favicon)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(fav.name, style = MaterialTheme.typography.titleSmall)
                Text(fav.address, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A three-way dot: true for Online, false for Offline, and null for anything
                    // else, including no ping at all.
                    StatusDot(
                        when (ping) {
                            is PingState.Online -> true
                            is PingState.Offline -> false
                            else -> null
                        },
                    )
                    Spacer(Modifier.width(6.dp))
                    // For Online, the players part is left out when playersOnline is null. With 12
                    // players and 48 ms the two strings are joined by " · "; with no player count
                    // only the latency string shows.
                    Text(
                        when (ping) {
                            is PingState.Online -> listOfNotNull(
                                ping.status.playersOnline?.let { ServersStrings.playersOnly(it) },
                                ServersStrings.latency(ping.status.latencyMs),
                            ).joinToString(" · ")
                            is PingState.Offline -> ServersStrings.offline()
                            else -> ServersStrings.pinging()
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            TooltipIconButton(icon = Icons.Outlined.Edit, contentDescription = ServersStrings.renameServer(), action = onRename)
            TooltipIconButton(icon = Icons.Outlined.DeleteOutline, contentDescription = ServersStrings.removeFavorite(), action = onRemove)
        }
    }
}

/** Name and address; the address must parse and must not already be a favorite. */
@Composable
private fun AddFavoriteDialog(module: ServersModule, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Both messages are read up front, so the click handler only assigns one of them.
    val invalid = ServersStrings.invalidAddress()
    val duplicate = ServersStrings.duplicateFavorite()
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Dns, contentDescription = null) },
        title = { Text(ServersStrings.addServerTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name goes to the store as typed; this dialog does not check it.
                OutlinedTextField(name, { name = it }, label = { Text(ServersStrings.serverName()) }, singleLine = true)
                // Any edit to the address clears the error, so the field stops showing as invalid
                // while the user corrects it.
                OutlinedTextField(
                    address,
                    { address = it; error = null },
                    label = { Text(ServersStrings.serverAddress()) },
                    placeholder = { Text(ServersStrings.serverAddressHint()) },
                    singleLine = true,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val parsed = ServerAddress.parse(address.trim())
                when {
                    // The address is trimmed before parsing. A parse failure shows the
                    // invalid-address message and keeps the dialog open.
                    parsed == null -> error = invalid
                    // addFavorite is itself the duplicate check: null means it was refused and the
                    // dialog stays open with the duplicate message. Any other result means it was
                    // saved, and the dialog closes.
                    module.store.addFavorite(name, parsed) == null -> error = duplicate
                    else -> onDismiss()
                }
            }) { Text(CommonStrings.add()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
