/*
 * Wires up the crash knowledge base and supplies the Compose pieces that the AI assist screens
 * share. The `crashKb` extension builds its `CrashKb` inside the builder passed to `feature`. It
 * connects an `AiClient` that takes its token on demand and a JSON file store, then starts
 * watching launcher sessions. `AiPage`, `AiCard`, `AiProgress`, `AskEnzicaButton` and
 * `AiOutputNotes` are layout pieces the sub-pages compose together. The dropdown items and the
 * settings section each check their beta flags before rendering anything. The settings switch
 * reads the knowledge base's state flow and writes back only through `setShare`.
 */
package com.allavel.launcher.features.aiassist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.aiassist.change.InstanceChangeDestination
import com.allavel.launcher.features.aiassist.config.ConfigExplainDestination
import com.allavel.launcher.features.aiassist.fps.FpsDoctorDestination
import com.allavel.launcher.features.aiassist.kb.AiCrashKbApi
import com.allavel.launcher.features.aiassist.kb.CrashKb
import com.allavel.launcher.features.aiassist.kb.CrashKbState
import com.allavel.launcher.features.modules.host.AiClient
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EnzicaAvatar
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Shared UI glue for the Enzica AI features: the AI-assist menu entries
 * (`AiAssistMenuItems`) and the crash knowledge-base opt-in (`AiAssistSettingsSection`).
 */

/** Lazy [CrashKb] singleton on the shared [AppServices]; starts watching game sessions once created. */
val AppServices.crashKb: CrashKb
    get() = feature(CrashKb::class) {
        // The token is passed as a function rather than a value, so it is fetched whenever the
        // client calls it, with the client's force flag handed straight through to `accessToken`.
        val client = AiClient(
            http = http, baseUrl = endpoints.ai,
            token = { force -> allavel.accessToken(force) },
        )
        // State is kept in crash-kb.json under the launcher root, and the default lambda gives the
        // store a fresh `CrashKbState` to fall back on.
        val kb = CrashKb(
            api = AiCrashKbApi(client),
            store = JsonFileStore(
                file = paths.root.resolve("crash-kb.json"),
                serializer = CrashKbState.serializer(),
                default = { CrashKbState() },
            ),
        )
        // `watch` is started inside the builder, before the instance is returned, so the first
        // reader already gets a knowledge base observing `launcher.sessions` on the shared scope.
        kb.also { it.watch(scope, launcher.sessions) }
    }

/** A modest scrolling scaffold for the AI sub-pages. */
@Composable
fun AiPage(context: FeatureContext, title: String, subtitle: String?, content: @Composable ColumnScope.() -> Unit) {
    // Compact windows get 16dp of side padding and wider ones get 28dp, while the vertical padding
    // stays 20dp either way.
    val compact = context.windowSize.isCompact
    // `verticalScroll` comes before `padding`, so the padding sits inside the scrolling area and
    // scrolls along with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is the first child, so everything the content lambda emits stacks below it
        // with the same 16dp spacing.
        ScreenHeader(title = title, subtitle = subtitle, navigator = context.navigator)
        content()
    }
}

/** The shared content card the AI pages render their text results/explanations in. */
@Composable
fun AiCard(content: @Composable ColumnScope.() -> Unit) {
    // `fillMaxWidth` followed by `widthIn(max = 900.dp)` lets the card fill narrow windows but
    // stops it at 900dp on wide ones.
    Card(Modifier.fillMaxWidth().widthIn(max = 900.dp), shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/**
 * Inline busy row: an 18dp spinner with a 2dp stroke, a 10dp gap, then the label text, all centred
 * vertically.
 */
@Composable
fun AiProgress(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The outlined button with the Enzica avatar and a single-line label. */
@Composable
fun AskEnzicaButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled) {
        EnzicaAvatar(size = 24.dp)
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1)
    }
}

/** The muted notes under an AI answer: how many of its fixes were rejected, and that it is AI output. */
@Composable
fun AiOutputNotes(rejected: Int = 0) {
    // The rejected-fixes line appears only when the count is positive. With the default of 0,
    // callers with no fixes show just the AI output note, which is always rendered.
    if (rejected > 0) {
        Text(
            AiAssistStrings.rejectedFixes(rejected),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        AiAssistStrings.aiOutputNote(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

// ── the beta-gated dropdown entries ─────────────────────────

/**
 * The AI-assist entries of the instance dropdown: one DropdownMenuItem per enabled beta feature
 * (FPS doctor, config explanation, and instance changes for non-vanilla instances). Each entry
 * dismisses the menu before navigating.
 */
@Composable
fun AiAssistMenuItems(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    // Each flag is read separately, so any mix of the three entries can appear, always in this
    // fixed order.
    if (rememberBeta(BetaFeature.AI_FPS_DOCTOR)) DropdownMenuItem(
        text = { Text(EnzicaStrings.fpsMenu()) },
        onClick = {
            onDismiss()
            context.navigator.push(FpsDoctorDestination(instance.id))
        },
        leadingIcon = { Icon(Icons.Outlined.Speed, null) },
    )
    if (rememberBeta(BetaFeature.AI_CONFIG_EXPLAIN)) DropdownMenuItem(
        text = { Text(EnzicaStrings.cfgMenu()) },
        onClick = {
            onDismiss()
            context.navigator.push(ConfigExplainDestination(instance.id))
        },
        leadingIcon = { EnzicaAvatar(size = 24.dp) },
    )
    // The instance-changes entry needs both its beta flag and a non-vanilla loader, so vanilla
    // instances never see it even when the beta is on.
    if (rememberBeta(BetaFeature.AI_INSTANCE_CHANGES) && instance.loader != LoaderType.VANILLA) DropdownMenuItem(
        text = { Text(EnzicaStrings.changeMenu()) },
        onClick = {
            onDismiss()
            context.navigator.push(InstanceChangeDestination(instance.id))
        },
        leadingIcon = { EnzicaAvatar(size = 24.dp) },
    )
}

// ── Settings: the crash knowledge-base opt-in ─────

/**
 * Settings card with the crash knowledge-base share toggle; shown only while the
 * CRASH_KB beta feature is enabled.
 */
@Composable
fun AiAssistSettingsSection(context: FeatureContext) {
    // Returning before reading `context.services.crashKb` means this section does not create the
    // knowledge base, or start its session watching, while the beta is off.
    if (!rememberBeta(BetaFeature.CRASH_KB)) return
    val kb = context.services.crashKb
    // Collecting the state flow makes the switch recompose whenever `share` changes, whether the
    // change came from this toggle or from elsewhere.
    val state by kb.state.collectAsState()
    SettingsCard(
        EnzicaStrings.kbSettingsTitle(),
        Icons.Outlined.Speed,
    ) {
        LabeledRow(
            EnzicaStrings.kbShare(),
            EnzicaStrings.kbShareHint(),
        ) {
            // The switch keeps no local value. A tap calls `setShare`, and the new position shows
            // only once the knowledge base's state reports it.
            Switch(checked = state.share, onCheckedChange = { kb.setShare(it) })
        }
    }
}
