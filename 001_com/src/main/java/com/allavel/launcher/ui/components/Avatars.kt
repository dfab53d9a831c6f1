/*
 * Compose views for account avatars and instance icons. PlayerHead crops the face, plus the
 * overlay when present, out of a skin bitmap from rememberRemoteImage, and shows a person icon
 * tile while that bitmap is null. AvatarWithRing puts a PlayerHead inside a drawn ring. Its accent
 * arc replays a sweep whenever accountKey changes, and hover state from the interaction source
 * drives the stroke width and rotation. InstanceIconView loads a custom icon file in the
 * background and falls back to a preset icon tile until an image is available.
 */
package com.allavel.launcher.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.motionSpec

@Composable
fun PlayerHead(skinUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    val skin by rememberRemoteImage(skinUrl)
    val shape = RoundedCornerShape(size * 0.18f)
    // Copied into a plain local because Kotlin cannot smart-cast a delegated property, and the
    // null check below must narrow the type for the Canvas lambda.
    val bitmap = skin
    if (bitmap == null) {
        Surface(
            modifier = modifier.size(size),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Outlined.Person,
                    null,
                    Modifier.size(size * 0.6f),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        return
    }
    Canvas(modifier = modifier.size(size).clip(shape)) {
        // The canvas is square because of size(size), so this one truncated width serves as both
        // destination dimensions.
        val px = this.size.width.toInt()
        // Scale of the skin relative to a 64-pixel-wide layout. For example, a 128-wide skin gives
        // s = 2, so the face is read from (16, 16) with a 16 by 16 source size. FilterQuality.None
        // keeps the pixels hard-edged when that small region is stretched to px.
        val s = bitmap.width / 64
        // Face layer of the skin, then the hat overlay when the skin has one.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(8 * s, 8 * s),
            srcSize = IntSize(8 * s, 8 * s),
            dstSize = IntSize(px, px),
            filterQuality = FilterQuality.None,
        )
        // With s = 1, both 64x32 and 64x64 skins pass this check, while a 64x16 image gets only
        // the face layer.
        if (bitmap.height >= 32 * s) {
            drawImage(
                image = bitmap,
                srcOffset = IntOffset(40 * s, 8 * s),
                srcSize = IntSize(8 * s, 8 * s),
                dstSize = IntSize(px, px),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

/**
 * Player head inside a circular arc ring on an outline-variant track, with accent
 * sweeping in when the account changes. Ring width and rotation animate on hover.
 */
@Composable
fun AvatarWithRing(
    accountKey: String?,
    skinUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    val accent = MaterialTheme.extended.accent
    val track = MaterialTheme.colorScheme.outlineVariant
    val hovered by interactionSource.collectIsHoveredAsState()
    // Accent arc draws from empty (0 -> 1) whenever a different account settles.
    val progress = remember { Animatable(1f) }
    // Starts at the first key, so the initial composition shows a full ring with no sweep.
    val lastKey = remember { mutableStateOf(accountKey) }
    val sweepSpec = motionSpec(tween<Float>(650, easing = FastOutSlowInEasing))
    // The effect restarts on every key change. If the key changes mid-sweep, the running coroutine
    // is cancelled and the arc snaps back to 0 before sweeping again.
    LaunchedEffect(accountKey) {
        if (lastKey.value != accountKey) {
            lastKey.value = accountKey
            progress.snapTo(0f)
            progress.animateTo(1f, sweepSpec)
        }
    }
    // Stroke grows from 2 dp to 3 dp over 180 ms while hovered.
    val stroke by animateDpAsState(if (hovered) 3.dp else 2.dp, motionSpec(tween(180)))
    val rotate by animateFloatAsState(
        if (hovered) 90f else 0f,
        motionSpec(tween(400, easing = FastOutSlowInEasing)),
    )

    Box(
        modifier = modifier.size(size).hoverable(interactionSource),
        contentAlignment = Alignment.Center,
    ) {
        // drawArc measures 0 degrees at the 3 o'clock position, so the -90 offset starts the arc
        // at 12 o'clock. At full hover, rotate is 90 and the net rotation becomes 0.
        Canvas(Modifier.size(size).rotate(rotate - 90f)) {
            val sw = stroke.toPx()
            // The stroke is centred on the arc path, so insetting by half the stroke width and
            // shrinking the oval by the full width keeps the ring inside the canvas.
            val inset = sw / 2f
            val arcSize = Size(this.size.width - sw, this.size.height - sw)
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = sw),
            )
            // With no account key, only the grey track is drawn.
            if (accountKey != null) {
                drawArc(
                    color = accent,
                    startAngle = 0f,
                    sweepAngle = 360f * progress.value,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = sw),
                )
            }
        }
        // Padding of 12 percent on each side leaves 76 percent of size, which matches the head
        // size passed below.
        Box(Modifier.padding(size * 0.12f).clip(CircleShape)) {
            PlayerHead(skinUrl, size * 0.76f)
        }
    }
}

/** Shows a custom icon image, or a preset Material icon on a rounded tile. */
@Composable
fun InstanceIconView(instance: Instance, size: Dp, modifier: Modifier = Modifier) {
    val services = LocalAppServices.current
    val shape = RoundedCornerShape(size * 0.25f)
    if (instance.icon == "custom") {
        val path = services.paths.customIcon(instance.id)
        // Keyed on id and icon, so changing either reloads the file. Until the load completes, or
        // if it yields null, bitmap stays null and the code falls through to the preset tile.
        val bitmap by produceState<ImageBitmap?>(null, instance.id, instance.icon) {
            value = services.images.loadFile(path)
        }
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = modifier.size(size).clip(shape),
            )
            // Returning here keeps the preset tile below from also drawing over the custom image.
            return
        }
    }
    Surface(
        modifier = modifier.size(size),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                AllavelIcons.instanceIcon(instance.icon),
                null,
                Modifier.size(size * 0.52f),
                MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
