package com.allavel.launcher.features.hosting.local

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────── shared hosting cards ───────────────────────────

/** A titled card of the hosting screens; [trailing] sits at the end of the title row. */
@Composable
fun HostingCard(
    title: String,
    icon: ImageVector,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                trailing?.invoke(this)
            }
            content()
        }
    }
}

/** Secondary explanatory text under a card's controls. */
@Composable
fun HintText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** An icon, a title with an optional subtitle, and a switch; the whole row toggles. */
@Composable
fun SwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { HintText(it) }
        }
        Spacer(Modifier.width(12.dp))
        // The row handles the click, so the switch has no handler of its own.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

// ─────────────────────────── MOTD designer ───────────────────────────

/**
 * Two-row MOTD editor with colour/bold/reset buttons that append section codes, and a preview of
 * how the server list shows it ([icon], [serverName] cut to [maxLength] characters, both rows).
 */
@Composable
fun MotdDesigner(
    motd: String,
    serverName: String,
    maxLength: Int,
    icon: ImageBitmap?,
    onChange: (String) -> Unit,
) {
    val (first, second) = MotdText.lines(motd)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = first,
            onValueChange = { onChange(MotdText.join(it, second)) },
            singleLine = true,
            isError = !MotdText.fits(first),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = second,
            onValueChange = { onChange(MotdText.join(first, it)) },
            singleLine = true,
            isError = !MotdText.fits(second),
            modifier = Modifier.fillMaxWidth(),
        )
        HintText(LocalServerStrings.motdHint())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MotdText.COLORS.forEach { (code, rgb) ->
                Box(
                    Modifier.size(22.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF000000 or rgb.toLong()))
                        .clickable { onChange(MotdText.join(first, "$second§$code")) },
                )
            }
            TextButton(onClick = { onChange(MotdText.join(first, "$second§l")) }) { Text(LocalServerStrings.bold()) }
            TextButton(onClick = { onChange(MotdText.join(first, "$second§r")) }) { Text(LocalServerStrings.resetFormat()) }
        }
        Text(LocalServerStrings.preview(), style = MaterialTheme.typography.labelLarge)
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF1E1E1E)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Image(icon, null, Modifier.size(48.dp))
            else Icon(Icons.Outlined.Dns, null, Modifier.size(48.dp), tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(serverName.take(maxLength), color = Color.White, fontWeight = FontWeight.Bold)
                Text(motdPreview(first), fontFamily = FontFamily.Monospace)
                Text(motdPreview(second), fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/** One MOTD row as coloured text: section codes set the colour or bold, and are not shown. */
private fun motdPreview(line: String): AnnotatedString = buildAnnotatedString {
    var color = Color(0xFFAAAAAA)
    var bold = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        if (c == '§' && i + 1 < line.length) {
            val code = line[i + 1].lowercaseChar()
            MotdText.COLORS.firstOrNull { it.first == code }?.let { color = Color(0xFF000000 or it.second.toLong()); bold = false }
            if (code == 'l') bold = true
            if (code == MotdText.RESET) { color = Color(0xFFAAAAAA); bold = false }
            i += 2
            continue
        }
        pushStyle(SpanStyle(color = color, fontWeight = if (bold) FontWeight.Bold else null))
        append(c)
        pop()
        i++
    }
}

// ─────────────────────────── screen helpers ───────────────────────────

/**
 * Runs [block] for the Worlds tab: [busy] shows [label] while it runs, a failure goes to the
 * notifier, and [revision] moves on afterwards so the lists reload.
 */
internal fun worldsTabTask(
    scope: CoroutineScope,
    lang: Language,
    busy: MutableState<String?>,
    context: FeatureContext,
    revision: MutableIntState,
    label: Tr,
    block: suspend () -> Unit,
) {
    busy.value = label.resolve(lang)
    scope.launch {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            context.services.notifier.error(e.toUiText())
        } finally {
            busy.value = null
            revision.intValue++
        }
    }
}

/** Native picker for a server icon image; null when cancelled. */
internal fun pickServerIcon(lang: Language): Path? =
    FilePickers.openFile(LocalServerStrings.iconTitle.resolve(lang), setOf("png", "jpg", "jpeg"))

/** Installs [image] as the server's icon (server-icon.png). */
internal fun setServerIcon(manager: LocalServerManager, server: LocalServer, image: Path) =
    manager.setIcon(server.id, image)

/** Instances that can join [server]: the same Minecraft version. */
internal fun compatibleInstances(context: FeatureContext, server: LocalServer): List<Instance> =
    context.services.instances.instances.filter { it.minecraftVersion == server.minecraftVersion }

/**
 * Plays on the local server: with exactly one compatible instance it starts that one joined to
 * 127.0.0.1 at the server's port; otherwise [onPick] asks the user to choose.
 */
internal suspend fun playLocal(context: FeatureContext, server: LocalServer, onPick: () -> Unit) {
    val matching = compatibleInstances(context, server)
    if (matching.size == 1) playOn(context, server, matching.single()) else onPick()
}

internal fun playOn(context: FeatureContext, server: LocalServer, instance: Instance) {
    context.shell.play(instance.id, quickPlay = QuickPlay.Multiplayer("127.0.0.1", server.port))
}

/** The instance picker [playLocal] opens: every instance, compatible ones first. */
@Composable
internal fun PlayLocalPicker(context: FeatureContext, server: LocalServer, onDismiss: () -> Unit) {
    val all = context.services.instances.instances.sortedByDescending { it.minecraftVersion == server.minecraftVersion }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(HostingStrings.playOnServer()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                all.forEach { instance ->
                    OutlinedButton(
                        onClick = { playOn(context, server, instance); onDismiss() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("${instance.name} · ${instance.minecraftVersion}") }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
