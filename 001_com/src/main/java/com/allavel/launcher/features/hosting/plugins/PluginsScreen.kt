/*
 * Shows plugin management for local and cloud servers. Both entry points end in the shared
 * PluginsBody, which takes a PluginFolder, a platform, a Minecraft version and a task-name prefix.
 * The local screen looks its server up on every emission of the manager's server list. It stops at
 * a message when the server is gone or its software maps to no PluginPlatform. The cloud screen
 * first builds the folder and runs detection, and asks the user for a platform when detection
 * finds none. Inside PluginsBody a revision counter drives reloads of the installed list: run
 * launches each change, reports its message or error, then bumps revision.
 */
package com.allavel.launcher.features.hosting.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.hosting.HostingPage
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.i18n.text
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * A local server's plugins: the installed jars (toggle, update, remove) and a search over
 * Modrinth and Hangar for the server's platform.
 */
@Composable
internal fun PluginsScreen(context: FeatureContext, serverId: String) {
    val services = context.services
    val manager = services.hosting.local
    // collectAsState recomposes on each emission, so a server removed while the screen is open
    // switches the page to the serverGone text.
    val servers by manager.servers.collectAsState()
    val server = servers.firstOrNull { it.id == serverId }
    val plugins = remember { ServerPlugins.of(services) }
    HostingPage(context) {
        ScreenHeader(PluginStrings.title(server?.name ?: serverId), navigator = context.navigator)
        if (server == null) {
            Text(HostingStrings.serverGone())
            // return@HostingPage ends only the content lambda, so the header above is still drawn.
            return@HostingPage
        }
        val platform = PluginPlatform.forSoftware(server.software)
        if (platform == null) {
            Text(PluginStrings.notSupported(server.softwareName))
            return@HostingPage
        }
        // Remembered per serverId, so the folder object is built once per server, not on every
        // recomposition.
        val folder = remember(serverId) { plugins.local(serverId) }
        // The prefix starts the task names built at install time, e.g.
        // "plugin:<serverId>:<source>:<projectId>", which keeps tasks of different servers apart.
        PluginsBody(context, plugins, folder, platform, server.minecraftVersion, "plugin:$serverId")
    }
}

/**
 * A cloud server's plugins: the platform and version are detected from its egg (or the user's
 * earlier choice); without a known platform the user picks one first.
 */
@Composable
internal fun CloudPluginsScreen(context: FeatureContext, server: CloudServer) {
    val plugins = remember { ServerPlugins.of(context.services) }
    // runCatching keeps a failure to build the cloud folder as a Result, so the page can show the
    // error instead of throwing during composition. It is remembered per apiId.
    val folder = remember(server.apiId) { runCatching { plugins.cloud(server) } }
    var detected by remember { mutableStateOf<CloudPluginFolder.Detected?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on revision, so picking a platform below runs detection again. Without a folder it
    // does nothing.
    LaunchedEffect(revision) {
        val f = folder.getOrNull() ?: return@LaunchedEffect
        runCatching { detectCloudFolder(f) }.onSuccess { detected = it }.onFailure { context.services.notifier.error(it.toUiText()) }
    }
    HostingPage(context) {
        ScreenHeader(PluginStrings.title(server.name), navigator = context.navigator)
        HintText(PluginStrings.cloudNote())
        // With no folder, the error is shown in the error colour and the rest of the page is
        // skipped.
        val f = folder.getOrElse { Text(it.toUiText().text(), color = MaterialTheme.colorScheme.error); return@HostingPage }
        // Until detection has produced a result, only the header and the note are shown.
        val d = detected ?: return@HostingPage
        val platform = d.target.platform
        if (platform == null) {
            Text(PluginStrings.chooseTitle())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per PluginPlatform entry. A tap passes the platform and the detected
                // version (possibly null) to the folder's choose, then bumps revision so detection
                // runs again.
                PluginPlatform.entries.forEach { p ->
                    OutlinedButton(onClick = { f.choose(p, d.target.minecraftVersion); revision++ }) { Text(p.name) }
                }
            }
            return@HostingPage
        }
        // A missing detected version becomes an empty string. The prefix becomes
        // "cloud-plugin:<apiId>", separate from local servers' "plugin:" tasks.
        PluginsBody(context, plugins, f, platform, d.target.minecraftVersion.orEmpty(), "cloud-plugin:${server.apiId}")
    }
}

/** Installed plugins of [folder] (toggle, update, remove) and a Modrinth/Hangar search. */
@Composable
private fun PluginsBody(
    context: FeatureContext,
    plugins: ServerPlugins,
    folder: PluginFolder,
    platform: PluginPlatform,
    minecraftVersion: String,
    taskPrefix: String,
) {
    val services = context.services
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        var revision by remember { mutableIntStateOf(0) }
        var installed by remember { mutableStateOf<List<InstalledPlugin>>(emptyList()) }
        val updates = remember { mutableStateOf<Map<String, PluginUpdate>>(emptyMap()) }
        // Part of the reload effect's key, so any new value of this set re-reads the installed
        // plugins. It is handed to installHitPlugin with each install.
        val installedNow = remember { mutableStateOf<Set<String>>(emptySet()) }
        var source by remember { mutableStateOf(PluginSource.MODRINTH) }
        var query by remember { mutableStateOf("") }
        // Always a list, so a separate searched flag tells "not searched yet" apart from
        // "searched, nothing found".
        var hits by remember { mutableStateOf<List<PluginHit>>(emptyList()) }
        var searched by remember { mutableStateOf(false) }

        fun report(text: UiText?) { text?.let { services.notifier.info(it) } }
        // Both the success message (if non-null) and the error are reported. revision is bumped
        // after either outcome, so the installed list reloads even when the change failed.
        fun run(block: suspend () -> UiText?) {
            scope.launch {
                runCatching { block() }.onSuccess(::report).onFailure { services.notifier.error(it.toUiText()) }
                revision++
            }
        }

        // Runs at first composition and whenever revision or installedNow changes. A failed read
        // keeps the previous list.
        LaunchedEffect(revision, installedNow.value) {
            runCatching { installedPlugins(plugins, folder) }
                .onSuccess { installed = it }
                .onFailure { services.notifier.error(it.toUiText()) }
        }

        // The update check goes through run, so the installed list is reloaded after it too.
        // checkPluginUpdates receives the updates holder, not a snapshot.
        HostingCard(PluginStrings.installedTab(), Icons.Outlined.Extension, trailing = {
            TextButton(onClick = {
                run { checkPluginUpdates(plugins, folder, platform, minecraftVersion, updates) }
            }) { Text(PluginStrings.checkUpdates()) }
        }) {
            HintText(PluginStrings.restartNote())
            if (installed.isEmpty()) HintText(PluginStrings.none())
            installed.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A plugin with no name is listed under its file name; the same fallback
                        // is used in the removal message.
                        Text(p.name ?: p.fileName)
                        HintText(listOfNotNull(p.version, p.fileName, if (!p.enabled) PluginStrings.disabled() else null).joinToString(" · "))
                    }
                    // Update entries are keyed by file name; a row without an entry shows no
                    // update button.
                    updates.value[p.fileName]?.let { u ->
                        OutlinedButton(onClick = { run { installedListAct { applyPluginUpdate(plugins, folder, u, p) } } }) {
                            Text(PluginStrings.update(u.release.versionName))
                        }
                    }
                    Switch(checked = p.enabled, onCheckedChange = { on -> run { setPluginEnabled(plugins, folder, p, on) } })
                    // Removal returns the removed message, which run then shows as info.
                    TextButton(onClick = {
                        run { plugins.remove(folder, p.fileName); UiText.of(PluginStrings.removed, p.name ?: p.fileName) }
                    }) { Text(PluginStrings.remove()) }
                }
            }
        }

        HostingCard(PluginStrings.browseTab(), Icons.Outlined.Search) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PluginSource.entries.forEach { s ->
                    FilterChip(source == s, { source = s; searched = false }, label = { Text(s.name.lowercase().replaceFirstChar { it.uppercase() }) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, { query = it }, label = { Text(PluginStrings.search()) }, singleLine = true, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // query is copied at tap time, so edits made while the search runs do not change
                // it.
                Button(onClick = {
                    val q = query
                    scope.launch {
                        runCatching { plugins.store(source).search(q, platform, minecraftVersion, 0) }
                            .onSuccess { hits = it; searched = true }
                            .onFailure { services.notifier.error(it.toUiText()) }
                    }
                }) { Text(PluginStrings.search()) }
            }
            // Shown only after a search has completed with no hits.
            if (searched && hits.isEmpty()) HintText(PluginStrings.noResults())
            hits.forEach { hit ->
                val key = "${hit.source}:${hit.projectId}"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(hit.title)
                        HintText(hit.description)
                    }
                    // A hit counts as installed when an installed plugin's origin gives the same
                    // key. Plugins with no origin never match, so such a hit still offers Install.
                    if (installed.any { p -> p.origin?.let { "${it.source}:${it.projectId}" } == key }) Text(PluginStrings.installed())
                    else OutlinedButton(onClick = {
                        scope.launch {
                            // The coroutine waits for the install to return before bumping
                            // revision, so the reload sees its result.
                            installHitPlugin(services, "$taskPrefix:$key", hit, plugins, platform, minecraftVersion, folder, key, installedNow)
                            revision++
                        }
                    }) { Text(PluginStrings.install()) }
                }
            }
        }
    }
}
