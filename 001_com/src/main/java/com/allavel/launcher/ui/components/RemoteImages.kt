package com.allavel.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.net.CachedImage
import com.allavel.launcher.core.net.ImagePolicy

/// Starts with whatever the image cache already holds for `url`, then loads
/// it; a failed load yields null.
@Composable
fun rememberCachedImage(
    url: String?,
    policy: ImagePolicy = ImagePolicy.AnyHost,
    maxSize: Dp? = null,
): State<CachedImage?> {
    val images = LocalAppServices.current.images
    // Converts the limit with the current density; for example, 48.dp at density 2.0 becomes 96
    // px.
    val maxPx = maxSize?.let { with(LocalDensity.current) { it.roundToPx() } }
    // The peek reruns only when url, policy or pixel limit change.
    val cached = remember(url, policy, maxPx) { url?.let { images.peek(it, policy, maxPx) } }
    return produceState(cached, url, policy, maxPx) {
        // produceState keeps its old value when its keys change, so this reset stops the previous
        // url's image from showing while the new one loads.
        value = cached
        // Any load exception becomes null, so a failure also clears a cached image.
        value = url?.let { runCatching { images.load(it, policy, maxPx) }.getOrNull() }
    }
}

/// Remote image as a bitmap state; null while absent or failed.
@Composable
fun rememberRemoteImage(
    url: String?,
    policy: ImagePolicy = ImagePolicy.AnyHost,
    maxSize: Dp? = null,
    size: Dp? = null,
    targetWidth: Dp? = null,
): State<ImageBitmap?> {
    // maxSize wins over size, which wins over targetWidth.
    val image = rememberCachedImage(url, policy, maxSize ?: size ?: targetWidth)
    return remember(image) { derivedStateOf { image.value?.bitmap } }
}

/// Remote image in a clipped box; `fallback` renders whenever the image is
/// absent (no url, not loaded yet, load failed).
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    contentScale: ContentScale = ContentScale.Crop,
    maxSize: Dp? = null,
    fallback: @Composable () -> Unit = {},
    placeholder: (@Composable () -> Unit)? = null,
) {
    // Only the size limit is passed; policy stays AnyHost.
    val bitmap by rememberRemoteImage(url, maxSize = maxSize)
    Box(
        modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        // When placeholder is set, it is drawn instead of fallback for every missing bitmap,
        // including a failed load.
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = contentScale,
            )
        } ?: (placeholder ?: fallback)()
    }
}
