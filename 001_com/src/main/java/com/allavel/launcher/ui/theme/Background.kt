package com.allavel.launcher.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fond d'écran + voile de lisibilité, derrière le contenu. No-op si aucun fond ou si l'image ne se charge pas. */
@Composable
fun AppBackground(dir: Path, name: String?, dim: Float, blur: Float) {
    if (name == null) return
    // Keyed on dir and name, so a change to either restarts the load; the value stays null until
    // the image is ready.
    val bmp by produceState<ImageBitmap?>(null, dir, name) {
        value = withContext(Dispatchers.IO) {
            // Any load failure becomes null, so a missing or unreadable file draws no background
            // instead of crashing.
            runCatching { BackgroundImages.load(dir, name) }.getOrNull()
        }
    }
    // Nothing is drawn while loading or after a failure.
    val img = bmp ?: return

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Image (floutée si blur > 0.5, plafonné à 40) couvrant tout l'écran.
        val imgMod = Modifier.fillMaxSize().let { m ->
            if (blur > 0.5f) m.blur(blur.coerceAtMost(40f).dp) else m
        }
        Image(img, contentDescription = null, modifier = imgMod, contentScale = ContentScale.Crop)
        // Voile de la couleur de fond du thème par-dessus l'image.
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background.copy(alpha = dim.coerceIn(0.30f, 1f))),
        )
    }
}
