/*
 * Builds the mods panel of a modded local server as three cards: installed mods, a Modrinth or
 * CurseForge search, and copying mods from a matching instance. Every change goes through one
 * ChangeRunner. At submit time it checks whether the server's runtime is active: if so the change
 * goes through restartAndReport, otherwise it runs in a plain coroutine. Both paths then increment
 * revision, and the LaunchedEffect keyed on revision re-reads the installed list, so bumping
 * revision is how any change reaches the screen. The updates map and the busy flag are passed as
 * state holders, not values, to the update check and the sync helper.
 */
package com.allavel.launcher.features.hosting.mods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The mods of a modded local server (Content tab): installed mods with toggle, update and
 * remove; a Modrinth/CurseForge search whose hits open [ServerInstallDialog]; and copying the
 * server-side mods of an instance. Changes to a running server go through a restart.
 */
@Composable
internal fun ServerModsPanel(context: FeatureContext, server: LocalServer) {
    val services = context.services
    val manager = services.hosting.local
    val mods = remember { ServerMods.of(services) }
    // Keyed on server, so the target is rebuilt when the server object changes. When
    // ModServerTarget.of gives null, the composable returns before drawing any card.
    val target = remember(server) { ModServerTarget.of(server) } ?: return
    val scope = rememberCoroutineScope()
    // Only keys the LaunchedEffect below: every increment re-reads the installed mods, and the
    // first run happens at 0.
    var revision by remember { mutableIntStateOf(0) }
    var installed by remember { mutableStateOf<List<InstalledServerMod>>(emptyList()) }
    // Keyed by mod file name, the same key the installed rows use to look up their update button.
    val updates = remember { mutableStateOf<Map<String, ContentUpdate>>(emptyMap()) }
    // Shared by the update-check button and the sync buttons; while true, both are disabled.
    val busy = remember { mutableStateOf(false) }
    var provider by remember { mutableStateOf(ContentProvider.MODRINTH) }
    var query by remember { mutableStateOf("") }
    // Null means no search has run yet. An empty list means a search found nothing, and only that
    // case shows the no-results hint.
    var hits by remember { mutableStateOf<List<ServerModHit>?>(null) }
    // The hit whose install dialog is open; null keeps the dialog hidden.
    var installing by remember { mutableStateOf<ServerModHit?>(null) }

    // A running server is stopped, changed and started again; a stopped one is changed directly.
    val runner = remember(server.id) {
        object : ChangeRunner {
            override fun submit(change: suspend () -> Unit) {
                if (manager.runtime(server.id).state.value.isActive) {
                    // revision++ is inside the lambda given to restartAndReport, so the list
                    // reloads only when that lambda is run.
                    scope.restartAndReport(ServerRestart.of(manager), server.id, { change(); revision++ }, services)
                } else scope.launch {
                    // A failed direct change is shown as an error, but revision is still
                    // incremented, so the list is re-read either way.
                    runCatching { runDirectChange(change) }.onFailure { services.notifier.error(it.toUiText()) }
                    revision++
                }
            }
        }
    }
    // Wraps a change that may produce a message: a non-null message is shown as info once the
    // change has run, and null shows nothing.
    fun act(block: suspend () -> UiText?) = runner.submit { block()?.let { services.notifier.info(it) } }

    // On failure the previous list stays, because installed is only assigned on success.
    LaunchedEffect(revision) {
        runCatching { mods.installed(server.id) }
            .onSuccess { installed = it }
            .onFailure { services.notifier.error(it.toUiText()) }
    }

    HostingCard(ServerModsStrings.installedTab(), Icons.Outlined.Extension, trailing = {
        TextButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch { checkInstalledModUpdates(mods, server.id, services, updates, busy) }
        }) { Text(if (busy.value) ServerModsStrings.checking() else ServerModsStrings.checkUpdates()) }
    }) {
        HintText(ServerModsStrings.restartNote())
        if (installed.isEmpty()) HintText(ServerModsStrings.none())
        installed.forEach { mod ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(mod.name)
                    HintText(listOfNotNull(
                        mod.version, mod.fileName,
                        if (mod.clientOnly) ServerModsStrings.clientOnlyBadge() else null,
                        if (!mod.enabled) ServerModsStrings.disabled() else null,
                    ).joinToString(" · "))
                }
                // The update button appears only for mods whose file name has an entry in updates.
                updates.value[mod.fileName]?.let { u ->
                    OutlinedButton(onClick = { act { updateInstalledMod(mods, server.id, u, mod) } }) { Text(ServerModsStrings.update(u.latest.versionNumber)) }
                }
                Switch(checked = mod.enabled, onCheckedChange = { on -> act { setInstalledModEnabled(mods, server.id, mod, on) } })
                TextButton(onClick = { act { removeInstalledMod(mods, server.id, mod) } }) { Text(ServerModsStrings.remove()) }
            }
        }
    }

    HostingCard(ServerModsStrings.browseTab(), Icons.Outlined.Search) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a provider clears hits, so results from one provider are never listed under
            // the other's chip.
            FilterChip(provider == ContentProvider.MODRINTH, { provider = ContentProvider.MODRINTH; hits = null }, label = { Text("Modrinth") })
            if (mods.curseForgeAvailable) {
                FilterChip(provider == ContentProvider.CURSEFORGE, { provider = ContentProvider.CURSEFORGE; hits = null }, label = { Text("CurseForge") })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, label = { Text(ServerModsStrings.search()) }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // query and provider are copied before launch, so the search uses the values from the
            // moment of the tap even if they change while it runs.
            Button(onClick = {
                val q = query
                val p = provider
                scope.launch {
                    runCatching { mods.search(server.id, q, p) }
                        .onSuccess { hits = it }
                        .onFailure { services.notifier.error(it.toUiText()) }
                }
            }) { Text(ServerModsStrings.search()) }
        }
        // The no-results hint needs a finished search (non-null hits) that came back empty.
        hits?.let { list -> if (list.isEmpty()) HintText(ServerModsStrings.noResults(server.softwareName, server.minecraftVersion)) }
        hits.orEmpty().forEach { hit ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(hit.title)
                    HintText(hit.description)
                }
                OutlinedButton(onClick = { installing = hit }) { Text(ServerModsStrings.install()) }
            }
        }
    }
    // The dialog's callback clears installing, which closes the dialog, and bumps revision to
    // reload the list.
    installing?.let { hit ->
        ServerInstallDialog(context, target, hit, runner, reinstall = false) { installing = null; revision++ }
    }

    HostingCard(ServerModsStrings.syncTitle(), Icons.Outlined.Sync) {
        HintText(ServerModsStrings.syncBody())
        // Only instances with the same Minecraft version and the same loader as the server target
        // are offered as sources. When none match, syncNone is shown instead.
        val candidates = services.instances.instances.filter {
            it.minecraftVersion == server.minecraftVersion && it.loader == target.loader
        }
        if (candidates.isEmpty()) HintText(ServerModsStrings.syncNone(server.softwareName, server.minecraftVersion))
        candidates.forEach { instance: Instance ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(instance.name, Modifier.weight(1f))
                // Sync runs through the runner, so a running server is restarted around it, like
                // every other change.
                OutlinedButton(enabled = !busy.value, onClick = {
                    runner.submit { syncServerModsFromInstance(busy, mods, target, instance, services) }
                }) { Text(ServerModsStrings.syncButton()) }
            }
        }
    }
}
