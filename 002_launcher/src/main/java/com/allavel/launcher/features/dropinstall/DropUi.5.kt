package com.allavel.launcher.features.dropinstall

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.motionEnter
import com.allavel.launcher.ui.theme.motionExit
import java.nio.file.Path

/**
 * Top-level overlay that turns the whole window into a drop target. Shows a
 * contextual overlay while a file drag hovers and opens the install dialog for
 * a pending drop.
 */
@Composable
fun DropInstallHost(context: FeatureContext) {
    val services = context.services
    var hovered by remember { mutableStateOf<List<Path>?>(null) }

    // This is built once per composition and is not rebuilt on recomposition, so the drop session
    // keeps the same callbacks while hovered changes.
    val target = remember {
        FileDropTarget(
            onHover = { paths -> hovered = paths },
            onDrop = { paths ->
                // Top-level: no specific destination.
                routeDrop(services, paths, destination = null)
            },
        )
    }

    // Whole-window catch zone, only when the drag actually carries files.
    Box(
        modifier = Modifier.fillMaxSize()
            .dragAndDropTarget(
                shouldStartDragAndDrop = { droppedPaths(it).isNotEmpty() },
                target = target,
            ),
    ) {
        AnimatedVisibility(
            visible = hovered != null,
            enter = motionEnter(fadeIn()),
            exit = motionExit(fadeOut()),
        ) {
            // While the overlay fades out, hovered is already null, so this falls back to an empty
            // list and the generic title is shown for the rest of the exit animation.
            val paths = hovered.orEmpty()
            // The pack title applies only to exactly one file; two packs fall back to the generic
            // text. The name is lowercased first, so "Pack.MRPACK" counts as a pack.
            val packOnly = paths.size == 1 && paths.all {
                val n = it.fileName.toString().lowercase()
                n.endsWith(".mrpack") || Enzpack.isEnzpackName(n)
            }
            val title = if (packOnly) ModpacksStrings.dropOverlay() else DropInstallStrings.overlayAnywhere()
            DropOverlay(title = title, paths = paths)
        }
    }

    // The install dialog for a pending drop.
    val pending by getDropInstall(services).pending.collectAsState()
    pending?.let { p ->
        val dismiss = remember(services) { { getDropInstall(services).pending.value = null } }
        DropInstallDialog(context = context, pending = p, onDismiss = dismiss)
    }
}
