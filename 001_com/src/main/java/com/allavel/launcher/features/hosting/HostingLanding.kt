package com.allavel.launcher.features.hosting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.features.cloud.server.CloudServerDestination
import com.allavel.launcher.features.hosting.cloud.CloudDestination
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.features.hosting.cloud.CloudWizardDestination
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.LocalServerDestination
import com.allavel.launcher.features.hosting.local.LocalWizardDestination
import com.allavel.launcher.features.hosting.share.ShareServerDestination
import com.allavel.launcher.features.hosting.share.ShareStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Hosting section: the servers on this computer (open one, or host a new one), sharing an
 * already-running server, and the Allavel Cloud servers of the signed-in account.
 */
@Composable
fun HostingLanding(context: FeatureContext) {
    val hosting = context.services.hosting
    val localServers by hosting.local.servers.collectAsState()
    val auth by context.services.allavel.state.collectAsState()
    val userId = (auth as? AllavelAuthState.SignedIn)?.user?.userId

    // The cloud list is kept per account in CloudListCache, so coming back shows it at once.
    var cloudServers by remember(userId) {
        mutableStateOf(CloudListCache.servers.takeIf { CloudListCache.userId == userId && userId != null })
    }
    var cloudError by remember(userId) { mutableStateOf<Throwable?>(null) }
    LaunchedEffect(userId) {
        if (userId == null) return@LaunchedEffect
        runCatching { hosting.cloud.servers() }
            .onSuccess { list ->
                CloudListCache.userId = userId
                CloudListCache.servers = list
                cloudServers = list
                cloudError = null
            }
            .onFailure { cloudError = it }
    }

    HostingPage(context) {
        Text(HostingStrings.title(), style = MaterialTheme.typography.headlineSmall)
        HintText(HostingStrings.subtitle())

        HostingCard(HostingStrings.localServers(), Icons.Outlined.Computer, trailing = {
            Button(onClick = { context.navigator.push(LocalWizardDestination()) }) { Text(HostingStrings.hostHere()) }
        }) {
            if (localServers.isEmpty()) {
                HintText(HostingStrings.localPitch())
                HintText(HostingStrings.localStripPitch())
            }
            localServers.forEach { server ->
                val state by hosting.local.runtime(server.id).state.collectAsState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(server.name, style = MaterialTheme.typography.titleSmall)
                        HintText("${server.softwareName} ${server.minecraftVersion}")
                    }
                    StatusPill(
                        if (state.isActive) HostingStrings.statusOnline() else HostingStrings.statusOffline(),
                        if (state.isActive) StatusTone.LIVE else StatusTone.IDLE,
                    )
                    TextButton(onClick = { context.navigator.push(LocalServerDestination(server.id)) }) { Text(HostingStrings.manage()) }
                }
            }
        }

        HostingCard(ShareStrings.entryTitle(), Icons.Outlined.Share) {
            HintText(ShareStrings.entryBody())
            OutlinedButton(onClick = { context.navigator.push(ShareServerDestination) }) { Text(ShareStrings.title()) }
        }

        HostingCard(HostingStrings.cloudTitle(), Icons.Outlined.Cloud, trailing = {
            TextButton(onClick = { context.navigator.push(CloudDestination) }) { Text(HostingStrings.allCloudServers()) }
        }) {
            HintText(HostingStrings.cloudPitch())
            when (val landing = cloudLanding(userId != null, cloudServers, cloudError)) {
                CloudLanding.SignedOut -> {
                    Text(HostingStrings.signInCloudTitle())
                    HintText(HostingStrings.signInCloudBody())
                    OutlinedButton(onClick = { context.navigator.push(CloudDestination) }) { Text(HostingStrings.signInAllavel()) }
                }
                CloudLanding.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is CloudLanding.Failed -> Text(
                    HostingStrings.loadServersFailed(landing.error.toUiText().text()),
                    color = MaterialTheme.colorScheme.error,
                )
                is CloudLanding.Loaded<CloudServer> -> {
                    if (landing.servers.isEmpty()) HintText(HostingStrings.noCloudServersBody())
                    landing.servers.forEach { server ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(server.name, style = MaterialTheme.typography.titleSmall)
                                HintText(listOfNotNull(server.software, server.region, server.state).joinToString(" · "))
                            }
                            TextButton(onClick = { context.navigator.push(CloudServerDestination.of(server)) }) { Text(HostingStrings.manage()) }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { context.navigator.push(CloudWizardDestination) }) { Text(HostingStrings.getFreeServer()) }
            }
        }
    }
}
