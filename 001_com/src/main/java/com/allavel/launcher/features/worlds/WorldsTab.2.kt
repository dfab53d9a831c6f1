package com.allavel.launcher.features.worlds

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Diálogo de copiar un mundo a otra instancia. */
@Composable
private fun CopyWorldDialog(
    context: FeatureContext,
    instance: Instance,
    world: WorldEntry,
    onDismiss: () -> Unit,
) {
    // Collected as state, so the target list recomposes when instances are added or removed while
    // the dialog is open.
    val state by context.services.instances.state.collectAsState()
    // The source instance is left out; instances never played (null lastPlayedAt) count as 0 and
    // sort last.
    val others = state.instances.filter { it.id != instance.id }
        .sortedByDescending { it.lastPlayedAt ?: 0L }
    // Instancia destino elegida; ninguna hasta que se elija una.
    val selected = remember { mutableStateOf<Instance?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            copyWorldConfirmButton(others, context, instance, world, onDismiss, selected)
        },
        dismissButton = {
            copyWorldDismissButton(onDismiss)
        },
        title = {
            copyWorldTitle(world)
        },
        text = {
            copyWorldTargets(others, selected)
        },
    )
}

/** Icon.png del mundo, con un relleno si no hay imagen. */
@Composable
fun WorldIcon(worldDir: Path, size: Dp, modifier: Modifier = Modifier) {
    val services = LocalAppServices.current
    // Corner radius is 20% of the side, e.g. 48.dp gives 9.6.dp.
    val shape = RoundedCornerShape(size * 0.2f)
    // Keyed on worldDir so the icon reloads when the folder changes; it starts as null, so the
    // placeholder shows until loading ends, and stays if nothing loads.
    val bitmap by produceState<ImageBitmap?>(null, worldDir) {
        value = services.images.loadFile(worldDir.resolve("icon.png"), 128)
    }
    // Local copy so the delegated value can be smart-cast to non-null.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier.size(size).clip(shape),
            filterQuality = FilterQuality.None,  // sin filtrado (nearest)
        )
    } else {
        // Surface applies the shape itself, so it needs no clip.
        Surface(
            modifier = modifier.size(size),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) { worldIconPlaceholder(size) }
    }
}

/** Modo de juego traducido; si no se conoce, el propio valor. */
@Composable
fun gameModeLabel(mode: String): String = when (mode) {
    "creative" -> WorldsStrings.creative()
    "spectator" -> WorldsStrings.spectator()
    "adventure" -> WorldsStrings.adventure()
    "survival" -> WorldsStrings.survival()
    else -> mode
}

/** Fecha (MEDIUM) y hora (SHORT) de un instante en ms, en la zona del sistema. */
fun formatDateTime(epochMillis: Long, language: Language): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(language.locale)
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
