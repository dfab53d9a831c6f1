package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.join.GameJoinDialog
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Dialog de entrada a um servidor: escolhe o modo pelo [JoinRequirement] da listagem
 * (modpack → diálogo de modpack; jogo → direto, ver [GameJoinDialog]).
 */
@Composable
fun JoinDialog(context: FeatureContext, listing: ServerListing, onDismiss: () -> Unit) {
    // Without an address there is nothing to join, so the dialog closes at once and renders
    // nothing.
    val address = listing.address ?: run { onDismiss(); return }
    when (val requirement = listing.requirement) {
        is JoinRequirement.Modpack -> ModpackJoinDialog(context, listing, requirement, address, onDismiss)
        is JoinRequirement.Game -> {
            // Looked up once per services instance, not on every recomposition.
            val module = remember(context.services) { ServersModule.of(context.services) }
            val pings by module.pings.state.collectAsState()
            // Versão vista no último ping, só para favoritos.
            val favoriteVersion = if (listing.source == ServerSource.FAVORITE) {
                (pings[module.pings.key(address)] as? PingState.Online)?.status?.versionName
            } else null
            GameJoinDialog(context, JoinTarget(listing.name, address, requirement), onDismiss, favoriteVersion)
        }
        // Sem modo de entrada suportado: fecha o diálogo.
        is JoinRequirement.Unsupported -> onDismiss()
    }
}

/**
 * Entrada por modpack: com a instância do pack instalada oferece entrar direto (ou instalar de
 * novo); senão oferece instalar e entrar. Enquanto a instalação roda, mostra o progresso e
 * permite cancelá-la.
 */
@Composable
private fun ModpackJoinDialog(
    context: FeatureContext,
    listing: ServerListing,
    requirement: JoinRequirement.Modpack,
    address: ServerAddress,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val module = remember(services) { ServersModule.of(services) }
    val instances by services.instances.state.collectAsState()
    // Non-null while a task under this listing's install key exists; that switches the buttons to
    // cancel/close and shows the progress bar.
    val progress = services.tasks.rememberTask(ServersModule.installKey(listing.key)).value
    // Keyed on the instances state so installing or removing an instance re-runs the lookup, even
    // though the lookup goes through the module.
    val installed = remember(instances) { module.installedModpackInstance(requirement) }
    // Versão resolvida só pra legenda legível.
    val version by produceState<String?>(null, requirement.versionId) {
        // A failed lookup leaves the value null, and the caption falls back to the raw version id.
        // The producer restarts when versionId changes.
        value = runCatching { services.modrinth.version(requirement.versionId).versionNumber }
            .getOrNull()
    }
    LargeDialog(ServersStrings.joinTitle(listing.name), onDismiss, {
        if (progress != null) {
            // Instalação em andamento: só cancelar ou fechar.
            TextButton(onClick = remember(module, listing) { { module.cancelInstall(listing.key) } }) {
                Text(ServersStrings.cancel())
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
            // Skips the normal buttons so no reinstall or join can start while an install is
            // running.
            return@LargeDialog
        }
        TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
        if (installed != null) {
            Spacer(Modifier.width(8.dp))
            // Reinstall runs the same install-and-join path as a fresh install, replacing whatever
            // instance is found.
            TextButton(onClick = remember(module, context, listing, requirement, address) {
                { module.installModpackAndJoin(context.shell, listing, requirement, address) }
            }) {
                Text(ServersStrings.reinstall())
            }
            Spacer(Modifier.width(8.dp))
            AccentButton(label = ServersStrings.joinAction(),
                onClick = remember(onDismiss, services, module, context, installed, listing, address) {
                    {
                        // The dialog closes first; the join continues in the background.
                        onDismiss()
                        // Launched in the services scope rather than a composition scope, so the
                        // join keeps running after onDismiss removes this dialog.
                        services.scope.launch {
                            module.joinInstalledModpack(context, installed, listing, address, services)
                        }
                        // The lambda must return Unit, not the Job that launch returns.
                        Unit
                    }
                }, icon = Icons.AutoMirrored.Outlined.Login)
        } else {
            Spacer(Modifier.width(8.dp))
            AccentButton(label = ServersStrings.installAndJoin(),
                onClick = remember(module, context, listing, requirement, address) {
                    { module.installModpackAndJoin(context.shell, listing, requirement, address) }
                }, icon = Icons.Outlined.Inventory2)
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ServerIcon(requirement.iconUrl, 56.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(requirement.projectName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        ServersStrings.modpackNamed(version ?: requirement.versionId),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (installed != null) {
                IconNote(Icons.Outlined.Inventory2, ServersStrings.modpackInstalledNote(installed.name), compact = true)
            } else {
                IconNote(
                    Icons.Outlined.Info,
                    ServersStrings.modpackNote(requirement.projectName, version ?: requirement.versionId),
                    compact = true,
                )
            }
            if (progress != null) {
                // A task with no stage yet shows an empty label next to its fraction.
                LabeledProgress(progress.stage?.let { text(it) } ?: "", progress.fraction)
            }
        }
    }
}
