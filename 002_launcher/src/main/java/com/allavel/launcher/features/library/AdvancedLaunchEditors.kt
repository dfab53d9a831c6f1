package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.game.launch.LaunchCommands
import com.allavel.launcher.i18n.invoke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Game window mode: the default size ([label]), a custom width × height, or fullscreen. The choice
 * is applied with [onApply]; width and height are only meaningful for [WindowChoice.CUSTOM].
 */
@Composable
fun WindowModeEditor(
    choice: WindowChoice,
    width: Int?,
    height: Int?,
    label: String,
    onApply: (WindowChoice, Int?, Int?) -> Unit,
) {
    var mode by remember(choice) { mutableStateOf(choice) }
    var w by remember(width) { mutableStateOf(width?.toString() ?: "") }
    var h by remember(height) { mutableStateOf(height?.toString() ?: "") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(
                selected = mode == WindowChoice.DEFAULT,
                onClick = { mode = WindowChoice.DEFAULT; onApply(WindowChoice.DEFAULT, null, null) },
                label = { Text(label) },
            )
            FilterChip(
                selected = mode == WindowChoice.CUSTOM,
                onClick = { mode = WindowChoice.CUSTOM },
                label = { Text(LibraryStrings.windowCustom()) },
            )
            FilterChip(
                selected = mode == WindowChoice.FULLSCREEN,
                onClick = { mode = WindowChoice.FULLSCREEN; onApply(WindowChoice.FULLSCREEN, null, null) },
                label = { Text(AdvancedLaunchStrings.fullscreen()) },
            )
        }
        if (mode == WindowChoice.CUSTOM) {
            val wi = w.toIntOrNull()?.takeIf { it > 0 }
            val hi = h.toIntOrNull()?.takeIf { it > 0 }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = w,
                    onValueChange = { v -> w = v.filter(Char::isDigit) },
                    label = { Text(LibraryStrings.width()) },
                    singleLine = true,
                    modifier = Modifier.width(120.dp),
                )
                Text("×")
                OutlinedTextField(
                    value = h,
                    onValueChange = { v -> h = v.filter(Char::isDigit) },
                    label = { Text(LibraryStrings.height()) },
                    singleLine = true,
                    modifier = Modifier.width(120.dp),
                )
                TextButton(
                    onClick = { onApply(WindowChoice.CUSTOM, wi, hi) },
                    enabled = wi != null && hi != null,
                ) { Text(LibraryStrings.apply()) }
            }
        }
    }
}

/**
 * The wrapper, pre-launch and post-exit commands. Every edit reports all three through [onChange].
 */
@Composable
fun LaunchCommandFields(
    wrapperCommand: String,
    preLaunchCommand: String,
    postExitCommand: String,
    onChange: (String, String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = wrapperCommand,
            onValueChange = { onChange(it, preLaunchCommand, postExitCommand) },
            label = { Text(AdvancedLaunchStrings.wrapper()) },
            supportingText = { Text(AdvancedLaunchStrings.wrapperHint()) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = preLaunchCommand,
            onValueChange = { onChange(wrapperCommand, it, postExitCommand) },
            label = { Text(AdvancedLaunchStrings.preLaunch()) },
            supportingText = { Text(AdvancedLaunchStrings.preLaunchHint(LaunchCommands.DEFAULT_TIMEOUT_SECONDS)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = postExitCommand,
            onValueChange = { onChange(wrapperCommand, preLaunchCommand, it) },
            label = { Text(AdvancedLaunchStrings.postExit()) },
            supportingText = { Text(AdvancedLaunchStrings.postExitHint()) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            AdvancedLaunchStrings.placeholders(LaunchCommands.shellExecutable(Platform.os)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Which kind of Java a [JavaChoiceEditor] is set to. */
private enum class JavaMode { AUTO, MANAGED, CUSTOM }

/**
 * The Java an instance runs on: automatic (both null), a managed Java of one major version
 * ([javaMajor]), or a custom executable ([javaPath], probed as it is typed, or one of the
 * user's own Javas in [offered]).
 */
@Composable
fun JavaChoiceEditor(javaPath: String?, javaMajor: Int?, offered: List<String> = emptyList(), onChange: (String?, Int?) -> Unit) {
    var mode by remember {
        mutableStateOf(
            when {
                javaPath != null -> JavaMode.CUSTOM
                javaMajor != null -> JavaMode.MANAGED
                else -> JavaMode.AUTO
            },
        )
    }
    val pickTitle = LibraryStrings.javaPick()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(LibraryStrings.java(), style = MaterialTheme.typography.bodyMedium)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FilterChip(
                selected = mode == JavaMode.AUTO,
                onClick = { mode = JavaMode.AUTO; onChange(null, null) },
                label = { Text(LibraryStrings.javaAuto()) },
            )
            FilterChip(
                selected = mode == JavaMode.MANAGED,
                onClick = { mode = JavaMode.MANAGED; onChange(null, javaMajor) },
                label = { Text(AdvancedLaunchStrings.javaManaged()) },
            )
            FilterChip(
                selected = mode == JavaMode.CUSTOM,
                onClick = { mode = JavaMode.CUSTOM; onChange(javaPath ?: "", null) },
                label = { Text(LibraryStrings.javaCustom()) },
            )
        }
        when (mode) {
            JavaMode.AUTO -> Unit
            JavaMode.MANAGED -> OutlinedTextField(
                value = javaMajor?.toString() ?: "",
                onValueChange = { v -> onChange(null, v.filter(Char::isDigit).toIntOrNull()) },
                label = { Text(LibraryStrings.java()) },
                supportingText = { Text(AdvancedLaunchStrings.javaManagedHint()) },
                singleLine = true,
                modifier = Modifier.width(200.dp),
            )
            JavaMode.CUSTOM -> {
                val path = javaPath ?: ""
                var probe by remember { mutableStateOf<ProbeState>(ProbeState.Idle) }
                LaunchedEffect(path) {
                    probe = if (path.isBlank()) ProbeState.Idle else {
                        probe = ProbeState.Probing
                        withContext(Dispatchers.IO) { probeJavaPath(path) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = path,
                        onValueChange = { onChange(it, null) },
                        label = { Text(LibraryStrings.javaCustom()) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(onClick = {
                        FilePickers.openFile(pickTitle)?.let { onChange(it.toString(), null) }
                    }) { Text(LibraryStrings.javaPick()) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    offered.forEach { java -> FilterChip(selected = path == java, onClick = { onChange(java, null) }, label = { Text(java) }) }
                }
                val status = when (val p = probe) {
                    ProbeState.Idle -> null
                    ProbeState.Probing -> AdvancedLaunchStrings.javaProbing()
                    is ProbeState.Found -> AdvancedLaunchStrings.javaFound(p.info.major, p.info.version)
                    ProbeState.NotJava -> AdvancedLaunchStrings.javaNotJava()
                    ProbeState.Missing -> AdvancedLaunchStrings.javaFileMissing()
                    ProbeState.NotAbsolute -> AdvancedLaunchStrings.javaNotAbsolute()
                }
                status?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (probe is ProbeState.Found) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
