/*
 * Shows one marketplace module's detail page and picks the install, update or open action by
 * comparing the module's listing with the local registry. A produceState coroutine keyed on the
 * slug fetches the listing and then the owner's live presence, and settles into one DetailLoad
 * state: Loading, Missing, Failed or Loaded. The registry's state flow is collected separately, so
 * the installed version and the action button follow installs made while the screen is open.
 * InstallFlow is kept across recompositions, and its dialogs are composed before the page content.
 */
package com.allavel.launcher.features.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.BackButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * A marketplace module: its description, the permissions its latest version asks for and its
 * versions. Install / Update go through the consent-gated [InstallFlow]; an installed module opens
 * its page.
 */
@Composable
fun ModuleDetailScreen(ctx: FeatureContext, slug: String) {
    val manager = ctx.services.modules
    // Remembered per FeatureContext, so the same flow and its busySlug persist across
    // recompositions; a different ctx gets a fresh flow.
    val flow = remember(ctx) { InstallFlow(ctx) }
    val installedFile by manager.registry.state.collectAsState()
    // Matched by id against the slug; null means not installed, which selects the Install branch
    // of the action button below.
    val installed = installedFile.modules.firstOrNull { it.id == slug }
    // Keyed on slug, so a different slug restarts the load from Loading; the coroutine is
    // cancelled when the screen leaves composition.
    val load by produceState<DetailLoad>(DetailLoad.Loading, slug) {
        value = try {
            val module = manager.market.module(slug)
            // A null listing means the market does not know the slug, shown as a not-found title
            // rather than as an error.
            if (module == null) {
                DetailLoad.Missing
            } else {
                // Presence is best effort; without it the listing's flag stands.
                val live = runCatching { manager.market.presence(listOf(module.owner.id))[module.owner.id]?.live }
                    .getOrNull() ?: module.owner.live
                // Example: presence throws, or returns a map without the owner's id; either way
                // the lookup gives null and the listing's own owner.live flag is used.
                DetailLoad.Loaded(module, live)
            }
        } catch (e: CancellationException) {
            // Rethrown so a slug change or leaving the screen stops the coroutine instead of being
            // shown as a Failed message.
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes the market-unreachable text, carrying the exception
            // message or, when that is null, its toString.
            DetailLoad.Failed(UiText.of(ModulesStrings.marketUnreachable, e.message ?: e.toString()))
        }
    }
    // Composed on every pass, ahead of the page content, in each load state.
    flow.Dialogs()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackButton(ctx.navigator)
        when (val state = load) {
            DetailLoad.Loading -> Box(Modifier.padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            DetailLoad.Missing -> Text(ModulesStrings.moduleNotFound(slug), style = MaterialTheme.typography.titleMedium)
            is DetailLoad.Failed -> Text(state.message.text(), color = MaterialTheme.colorScheme.error)
            is DetailLoad.Loaded -> {
                val module = state.module
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ModuleIconView(ctx.services, url = null, file = null, size = 48.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(module.name, style = MaterialTheme.typography.headlineSmall)
                            if (module.official) {
                                Spacer(Modifier.width(8.dp))
                                OfficialBadge()
                            }
                        }
                        // The live dot reflects the presence result, or the listing flag when
                        // presence gave nothing.
                        if (state.ownerLive) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                LiveDot()
                                Spacer(Modifier.width(6.dp))
                                Text(ModulesStrings.live(), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        installed?.let {
                            Text(
                                ModulesStrings.installedVersion(it.version),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    val latest = module.latestVersion
                    // Only a flow busy with this same slug disables the button and switches its
                    // label; a flow busy with another module leaves it enabled.
                    val busy = flow.busySlug == slug
                    // Example: installed 1.0 and latest 1.2 gives Update to 1.2; installed 1.2 and
                    // latest 1.2, or latest null, gives Open, which is never disabled.
                    when {
                        // Install passes no version; Update passes the latest version string.
                        installed == null -> Button(onClick = { flow.start(slug) }, enabled = !busy) {
                            Text(if (busy) ModulesStrings.installing() else ModulesStrings.install())
                        }
                        latest != null && latest != installed.version -> Button(onClick = { flow.start(slug, latest) }, enabled = !busy) {
                            Text(if (busy) ModulesStrings.updating() else ModulesStrings.update(latest))
                        }
                        else -> OutlinedButton(onClick = { ctx.navigator.push(ModulePageDestination(slug)) }) {
                            Text(ModulesStrings.open())
                        }
                    }
                }
                Text(ModulesStrings.about(), style = MaterialTheme.typography.titleMedium)
                Text(module.description, style = MaterialTheme.typography.bodyMedium)
                Text(ModulesStrings.permissions(), style = MaterialTheme.typography.titleMedium)
                // Permissions come only from the version entry equal to latestVersion; if
                // latestVersion is null or matches no entry, the list is empty and the
                // no-permissions text shows.
                val permissions = module.versions.firstOrNull { it.version == module.latestVersion }?.permissions.orEmpty()
                if (permissions.isEmpty()) {
                    Text(ModulesStrings.noPermissions(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    permissions.forEach { PermissionRow(it) }
                }
                Text(ModulesStrings.versions(), style = MaterialTheme.typography.titleMedium)
                // Every listed version is shown in listing order; a null or blank changelog falls
                // back to the no-changelog text.
                module.versions.forEach { version ->
                    Column {
                        Text(version.version, style = MaterialTheme.typography.titleSmall)
                        Text(
                            version.changelog?.takeIf { it.isNotBlank() } ?: ModulesStrings.noChangelog(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
