/*
 * Exposes a server's settings icon as Compose state, starting as null and decoding on the IO
 * dispatcher.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Icône du dialogue ⚙ : décodée en IO. */
@Composable
internal fun produceSettingsIcon(context: FeatureContext, iconFile: Path?) = produceState<ImageBitmap?>(null, iconFile) {
    // The producer restarts whenever iconFile changes; a null iconFile leaves the value null.
    value = withContext(Dispatchers.IO) { loadSettingsIcon(context, iconFile) }
}
