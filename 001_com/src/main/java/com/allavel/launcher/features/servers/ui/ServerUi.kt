/*
 * Provides the small Compose pieces of the server screens: a server icon that prefers inline
 * favicon bytes over a remote image, stat pills, a status dot, a latency tint, a generic dropdown
 * filter chip, MOTD rendering, region labels and a button that adds a server to a launcher
 * instance. MOTD data flows from a list of TextSegment through motdAnnotated into MotdPanel.
 * Region tags flow through regionTr into regionLabel. The only state kept here is per-call
 * menu-open flags and remembered values, while instance data comes from the app services reached
 * through LocalAppServices.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

/**
 * Draws the favicon bytes when they decode, otherwise loads url through RemoteImage, whose
 * fallback is a Dns icon at 45% of size; for example, 48.dp gives a 21.6.dp icon.
 */
@Composable
fun ServerIcon(url: String?, size: Dp, modifier: Modifier = Modifier, favicon: ByteArray? = null) {
    val shape = MaterialTheme.shapes.medium
    // Favicon décodé avec une limite de 1 Mio
    val decodedFavicon = remember(favicon) { favicon?.let { SafeImages.decode(it, 1_048_576L) } }
    // A null favicon, or one for which decoding yields null, falls through to the remote image
    // path.
    if (decodedFavicon != null) {
        Image(
            bitmap = decodedFavicon,
            contentDescription = null,
            modifier = modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
            filterQuality = FilterQuality.None,
        )
        // The early return keeps the remote image from also being composed on top.
        return
    }
    RemoteImage(
        url = url,
        modifier = modifier.size(size),
        shape = shape,
        fallback = {
            Icon(
                Icons.Outlined.Dns,
                null,
                Modifier.size(size * 0.45f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}

/**
 * Compact label with a 14.dp icon; the text is held to one line and ellipsized, so pills keep a
 * fixed height in a row.
 */
@Composable
fun StatPill(icon: ImageVector, text: String, modifier: Modifier = Modifier, tint: Color? = null) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                null,
                Modifier.size(14.dp),
                tint = tint ?: MaterialTheme.colorScheme.onSurfaceVariant,
            )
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

/**
 * Three states: true uses the accent colour, false the outline colour, and null a neutral
 * container colour, so an unknown state looks different from offline.
 */
@Composable
fun StatusDot(online: Boolean?, modifier: Modifier = Modifier) {
    val color =
        when (online) {
            true -> MaterialTheme.extended.accent
            false -> MaterialTheme.colorScheme.outline
            null -> MaterialTheme.colorScheme.surfaceContainerHighest
        }
    Box(modifier.size(9.dp).clip(CircleShape).background(color))
}

/**
 * Picks a colour by milliseconds with strict bounds: 79 gives accent, 80 to 199 the normal variant
 * colour, and 200 or more the warning colour; negative values also fall in the accent band.
 */
@Composable
fun latencyTint(ms: Long): Color =
    when {
        ms < 80 -> MaterialTheme.extended.accent
        ms < 200 -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.extended.warning
    }

/**
 * Dropdown "filter chip" : affiche [label], ouvre la liste des [options] au toucher.
 * Un clic sur une option appelle [onSelect]. [active] met le chip en évidence (secondaryContainer).
 */
@Composable
fun <T> DropdownChip(
    label: String,
    icon: ImageVector,
    options: List<T>,
    selected: T,
    optionLabel: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    active: Boolean = true,
) {
    // Menu visibility is local to this chip and survives recomposition, but it resets if the chip
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    Box {
        // The chip's highlighted look follows active, not whether an option is chosen, so a caller
        // can show a filter as off while it still has a current selection.
        FilterChip(
            selected = active,
            onClick = { open = true },
            label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = {
                Icon(icon, null, Modifier.size(16.dp))
            },
            trailingIcon = {
                Icon(Icons.Outlined.ArrowDropDown, null, Modifier.size(18.dp))
            },
            colors =
                FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    selectedLeadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    selectedTrailingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                ),
        )
        // Height is capped at 380.dp, so long option lists scroll instead of running off the
        // screen.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        open = false
                        onSelect(option)
                    },
                    leadingIcon = {
                        if (option == selected) {
                            // Matching uses ==, so for data classes an equal value counts as
                            // selected even when it is a different instance.
                            Icon(
                                Icons.Outlined.Check,
                                null,
                                Modifier.size(18.dp),
                            )
                        } else {
                            // A blank spacer of the same size keeps every option label aligned,
                            // whether or not it carries the check mark.
                            Spacer(Modifier.size(18.dp))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Construit le texte stylé d'un MOTD : couleur du segment (ou [defaultColor]),
 * gras / italique / soulignement / barré.
 */
fun motdAnnotated(segments: List<TextSegment>, defaultColor: Color): AnnotatedString =
    buildAnnotatedString {
        for (seg in segments) {
            // Segment colours carry no alpha; OR-ing in the top byte makes them opaque, so
            // 0xFF5555 becomes 0xFFFF5555, and a null colour uses defaultColor.
            val color = seg.color?.let { Color(0xFF000000L or it.toLong()) } ?: defaultColor
            // A null weight and style leave those attributes unset, so the surrounding TextStyle
            // applies.
            val weight = if (seg.bold) FontWeight.Bold else null
            val style = if (seg.italic) FontStyle.Italic else null
            val decoration =
                when {
                    // Both flags together need a combined decoration, and this case is checked
                    // first so that neither single-flag branch below wins alone.
                    seg.underlined && seg.strikethrough ->
                        TextDecoration.combine(
                            listOf(TextDecoration.Underline, TextDecoration.LineThrough)
                        )
                    seg.underlined -> TextDecoration.Underline
                    seg.strikethrough -> TextDecoration.LineThrough
                    else -> null
                }
            // Each segment gets its own span, so a style never carries over from one segment into
            // the next.
            withStyle(
                SpanStyle(
                    color = color,
                    fontWeight = weight,
                    fontStyle = style,
                    textDecoration = decoration,
                )
            ) {
                append(seg.text)
            }
        }
    }

@Composable
fun MotdPanel(segments: List<TextSegment>, modifier: Modifier = Modifier, maxLines: Int = 2) {
    // Nothing is drawn when every segment is blank, which includes an empty list, since all is
    // true when there are no elements.
    if (segments.all { it.text.isBlank() }) return
    Surface(
        modifier,
        shape = MaterialTheme.shapes.small,
        color = Color(0xFF111113), // fond sombre quasi-noir
    ) {
        // The grey default applies only to segments that carry no colour of their own.
        val annotated = motdAnnotated(segments, Color(0xFFAAAAAA)) // gris (teinte par défaut)
        // Uses Monospace with the bodySmall size and line height, and maxLines (2 by default) with
        // an ellipsis bounds the panel's height.
        Text(
            annotated,
            style =
                TextStyle(
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
                ),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Tag de région -> clé i18n (us_west -> ServersStrings.regionUsWest). */
fun regionTr(region: String?): Tr? =
    when (region?.lowercase()?.replace(' ', '_')) {
        "us_west" -> ServersStrings.regionUsWest
        "us_east" -> ServersStrings.regionUsEast
        "us_central" -> ServersStrings.regionUsCentral
        "south_america", "sa" -> ServersStrings.regionSouthAmerica
        "europe", "eu" -> ServersStrings.regionEurope
        "russia" -> ServersStrings.regionRussia
        "middle_east" -> ServersStrings.regionMiddleEast
        "asia" -> ServersStrings.regionAsia
        "oceania" -> ServersStrings.regionOceania
        "australia" -> ServersStrings.regionAustralia
        "africa" -> ServersStrings.regionAfrica
        "north_america", "na" -> ServersStrings.regionNorthAmerica
        else -> null
    }

/**
 * Libellé "pays · région" lisible (ou null si rien de connu) : le tag de région est traduit via [regionTr],
 * un tag inconnu est affiché brut, underscores remplacés par des espaces et première lettre en majuscule.
 */
@Composable
fun regionLabel(country: String?, region: String?): String? {
    // regionTr lowercases and turns spaces into underscores before matching, but the raw fallback
    // only swaps underscores and capitalises the first letter, so "Nordic_Area" is shown as
    // "Nordic Area" and a null region gives null.
    val r =
        regionTr(region)?.let { it() }
            ?: region?.replace('_', ' ')
                ?.replaceFirstChar { it.uppercase() }
    // Only two-letter codes are kept, upper-cased, so "de" becomes "DE" while "DEU" or an empty
    // string is dropped.
    val c = country?.takeIf { it.length == 2 }?.uppercase()
    // With both parts present the result reads like "DE · Europe"; if neither survives, the joined
    // string is empty and null is returned, so callers can hide the label.
    return listOfNotNull(c, r).joinToString(" · ").takeIf { it.isNotBlank() }
}

/**
 * Bouton qui ouvre un menu listant les instances du launcher ; choisir une
 * instance y ajoute le serveur.
 */
@Composable
fun AddToInstanceButton(serverName: String, address: ServerAddress) {
    val services = LocalAppServices.current
    // The module is rebuilt only when the services object changes, not on every recomposition.
    val module = remember(services) { ServersModule.of(services) }
    // Collecting the state flow recomposes the menu whenever the instance state changes.
    val state by services.instances.state.collectAsState()
    // The scope is bound to this composition, so a pending add is cancelled if the button leaves
    // the screen.
    val scope = rememberCoroutineScope()

    var open by remember { mutableStateOf(false) }
    Box {
        TooltipIconButton(Icons.Outlined.PlaylistAdd, ServersStrings.addToInstanceHint()) {
            open = true
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            // A non-clickable heading at the top of the menu.
            Text(
                ServersStrings.addToInstance(),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With no instances, a single disabled item with empty text is shown, and the list
            // below adds nothing.
            if (state.instances.isEmpty()) {
                DropdownMenuItem(text = {}, onClick = { open = false }, enabled = false)
            }
            // Instances are ordered most recent first, using the last played time and falling back
            // to the creation time for ones never played.
            state.instances
                .sortedByDescending { it.lastPlayedAt ?: it.createdAt }
                .forEach { inst ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                "${inst.name}  ·  ${inst.minecraftVersion}",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        leadingIcon = { InstanceIconView(inst, 24.dp) },
                        onClick = {
                            open = false
                            scope.launch {
                                // The add runs in a coroutine on the remembered scope after the
                                // menu flag is cleared, so the click handler returns at once.
                                addServerToInstance(services, serverName, inst, module, address)
                            }
                        },
                    )
                }
        }
    }
}
