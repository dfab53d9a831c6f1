package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.PlaylistAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.net.SafeImages
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.TextSegment
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.InstanceIconView
import com.allavel.launcher.ui.components.RemoteImage
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch

@Composable
fun ServerIcon(
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    favicon: ByteArray? = null,
) {
    // The same shape clips both the inline bitmap and RemoteImage, so both sources look alike.
    val shape = MaterialTheme.shapes.medium
    // inline favicon bytes take precedence over the URL; decoding is size-bounded
    val inlineBitmap = remember(favicon) { favicon?.let { SafeImages.decode(it, 1_048_576) } }
    if (inlineBitmap != null) {
        Image(
            inlineBitmap,
            contentDescription = null,
            modifier = modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.None,
        )
        // Returning here ensures only one image source is composed.
        return
    }
    RemoteImage(
        url = url,
        modifier = modifier.size(size),
        shape = shape,
        size = size,
        placeholder = {
            Icon(
                Icons.Outlined.Dns,
                null,
                Modifier.size(size * 0.45f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}

@Composable
fun StatPill(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(14.dp), tint = tint ?: MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(5.dp))
            Text(
                text,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun StatusDot(online: Boolean?, modifier: Modifier = Modifier) {
    val color = when (online) {
        true -> MaterialTheme.extended.accent
        false -> MaterialTheme.colorScheme.outline
        // null is a third state with its own color, separate from offline.
        null -> MaterialTheme.colorScheme.surfaceContainerHighest
    }
    Box(modifier.size(9.dp).clip(CircleShape).background(color))
}

@Composable
fun latencyTint(ms: Long): Color = when {
    // Below 80 ms uses the accent color, 80–199 ms is neutral, and 200 ms or more uses the warning
    // color.
    ms < 80 -> MaterialTheme.extended.accent
    ms < 200 -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.extended.warning
}

@Composable
fun <T> DropdownChip(
    label: String,
    icon: ImageVector,
    options: List<T>,
    selected: T,
    optionLabel: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    /** Whether the chip is shown as selected. */
    active: Boolean = true,
) {
    // Open state is local to each chip. Selection itself is owned by the caller through selected
    // and onSelect.
    var open by remember { mutableStateOf(false) }
    FilterChip(
        selected = active,
        onClick = { open = true },
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(icon, null, Modifier.size(16.dp)) },
        trailingIcon = { Icon(Icons.Outlined.ArrowDropDown, null, Modifier.size(18.dp)) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            selectedLeadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
            selectedTrailingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
    )
    DropdownMenu(
        expanded = open,
        onDismissRequest = { open = false },
        modifier = Modifier.heightIn(max = 380.dp),
    ) {
        options.forEach { option ->
            DropdownMenuItem(
                text = { Text(optionLabel(option)) },
                onClick = { open = false; onSelect(option) },
                leadingIcon = {
                    if (option == selected) {
                        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
                    } else {
                        // An empty spacer the size of the check icon keeps unselected labels
                        // aligned with the selected one.
                        Spacer(Modifier.size(18.dp))
                    }
                },
            )
        }
    }
}

internal fun motdAnnotated(segments: List<TextSegment>, defaultColor: Color): AnnotatedString = buildAnnotatedString {
    for (seg in segments) {
        // Forces full alpha so a 24-bit RGB value renders opaque: 0x55FF55 becomes 0xFF55FF55.
        // Segments with no color use defaultColor.
        val fg = seg.color?.let { rgb -> Color(0xFF000000L or rgb.toLong()) } ?: defaultColor
        withStyle(SpanStyle(
            color = fg,
            fontWeight = if (seg.bold) FontWeight.Bold else null,
            fontStyle = if (seg.italic) FontStyle.Italic else null,
            textDecoration = when {
                // Both flags must be merged with combine. Otherwise only one decoration would
                // apply.
                seg.underlined && seg.strikethrough ->
                    TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
                seg.underlined -> TextDecoration.Underline
                seg.strikethrough -> TextDecoration.LineThrough
                else -> null
            },
        )) { append(seg.text) }
    }
}

/** Server MOTD in a monospace panel; shows nothing when every segment is blank. */
@Composable
fun MotdPanel(segments: List<TextSegment>, modifier: Modifier = Modifier, maxLines: Int = 2) {
    // all() is true for an empty list, so no segments at all also renders nothing, not an empty
    // dark panel.
    if (segments.all { it.text.isBlank() }) return
    Surface(modifier = modifier, shape = MaterialTheme.shapes.small, color = Color(0xFF111113)) {
        val text = motdAnnotated(segments, Color(0xFFAAAAAA))
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/** Translated label for a normalized region code; null if unknown. */
fun regionTr(region: String?): Tr? = when (region?.lowercase()?.replace(' ', '_')) {
    "us_east" -> ServersStrings.regionUsEast
    "us_central" -> ServersStrings.regionUsCentral
    "us_west" -> ServersStrings.regionUsWest
    "north_america", "na" -> ServersStrings.regionNorthAmerica
    "south_america", "sa" -> ServersStrings.regionSouthAmerica
    "europe", "eu" -> ServersStrings.regionEurope
    "russia" -> ServersStrings.regionRussia
    "asia" -> ServersStrings.regionAsia
    "oceania" -> ServersStrings.regionOceania
    "australia" -> ServersStrings.regionAustralia
    "africa" -> ServersStrings.regionAfrica
    "middle_east" -> ServersStrings.regionMiddleEast
    else -> null
}

/** "FR · Europe" — country code + the region translated to the active language (raw fallback for unknown). */
@Composable
fun regionLabel(country: String?, region: String?): String? {
    // regionTr lowercases and turns spaces into underscores, so "US East" and "us_east" both
    // match.
    val translated = regionTr(region)?.invoke()
        ?: region?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }
    // A country value is kept only if it has exactly two characters, and it is upper-cased: "fr"
    // becomes "FR", "FRA" is dropped.
    val cc = country?.takeIf { it.length == 2 }?.uppercase()
    // With nothing left, joinToString gives "", so the result is null. For country "fr" and region
    // "eu" it is "FR · " followed by the translated Europe label.
    return listOfNotNull(cc, translated).joinToString(" · ").takeIf { it.isNotBlank() }
}

/** Menu button that adds the server to one of the user's instances. */
@Composable
internal fun AddToInstanceButton(serverName: String, address: ServerAddress) {
    val services = LocalAppServices.current
    // The module is rebuilt only when the services object changes.
    val module = remember(services) { ServersModule.of(services) }
    val instances by services.instances.state.collectAsState()
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }

    Box {
        TooltipIconButton(Icons.Outlined.PlaylistAdd, ServersStrings.addToInstanceHint(), { open = true })

        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            Text(
                ServersStrings.addToInstance(),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // With no instances this shows one disabled row, and the loop below draws nothing.
            if (instances.instances.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(ServersStrings.noInstances()) },
                    onClick = { open = false },
                    enabled = false,
                )
            }
            // Most recently played instances come first. The sort is stable, so equal lastPlayed
            // values keep their original order.
            instances.instances.sortedByDescending { it.lastPlayed }.forEach { instance ->
                DropdownMenuItem(
                    text = {
                        Text("${instance.name}  ·  ${instance.minecraftVersion}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    leadingIcon = { InstanceIconView(instance, 24.dp) },
                    onClick = {
                        open = false
                        scope.launch { module.addServerToInstance(instance, serverName, address, services.instances) }
                    },
                )
            }
        }
    }
}
