package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import kotlinx.coroutines.launch

@Composable
private fun summaryOf(detected: List<Detected>): String? {
    val lang = LocalLanguage.current
    // Only accepted entries are counted, and each must carry a kind. Grouping by ordinal keeps the
    // order fixed, so two entries of one kind show once, as its label followed by " ×2".
    val parts = detected
        .filter { it.ok }
        .groupingBy { it.kind!! }
        .eachCount()
        .entries
        .sortedBy { it.key.ordinal }
        .map { (kind, count) -> DropInstallStrings.kind(kind).resolve(lang) + if (count > 1) " ×$count" else "" }
        .toMutableList()
    // All rejected entries collapse into one trailing part, added only when at least one exists.
    detected.count { !it.ok }.takeIf { it > 0 }?.let { parts += DropInstallStrings.overlayRejected.resolve(lang, it) }
    // With nothing detected the joined text is empty and null is returned.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

/**
 * Drop zone that routes dropped files into the given instance.
 */
@Composable
fun InstanceDropZone(
    context: FeatureContext,

    instance: Instance,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = DropZone(DropInstallStrings.overlayInto(instance.name), onDrop = remember(instance.id) {
    { paths: List<Path> -> routeDrop(context.services, paths, DropDestination.ToInstance(instance.id)) }
}, modifier, content)

/**
 * Drop zone that routes dropped files onto the given local server.
 */
@Composable
fun ServerDropZone(
    context: FeatureContext,

    server: LocalServer,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = DropZone(DropInstallStrings.overlayOn(server.name), onDrop = remember(server.id) {
    { paths: List<Path> -> routeDrop(context.services, paths, DropDestination.ToServer(server.id)) }
}, modifier, content)

/**
 * Button that opens a file picker and routes the chosen files into the instance.
 */
@Composable
fun AddFilesButton(context: FeatureContext, instance: Instance) {
    // Tied to this composition, so a pick in progress is cancelled if the button leaves it.
    val scope = rememberCoroutineScope()
    val title = DropInstallStrings.chooseFiles()
    OutlinedButton(onClick = {
        scope.launch { pickAndRoute(context.services, instance, title) }
    }) { AddFilesLabel() }
}
