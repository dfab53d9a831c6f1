/*
 * Compose building blocks that place a small icon beside text. IconNote resolves several
 * overlapping flags into one of two sizes and picks text and icon colours by precedence; the
 * warning colour comes from the extended theme. InfoRow has two layouts. One is a fixed-width
 * label column with the value filling the rest. The other is a label that takes the free width,
 * with an optional one-line value at the right edge.
 */
package com.allavel.launcher.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.ui.theme.extended

@Composable
fun IconNote(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    tint: Color? = null,
    color: Color? = null,
    compact: Boolean = false,
    muted: Boolean = false,
    emphasized: Boolean = false,
    prominent: Boolean = false,
    warning: Boolean = false,
    useErrorColor: Boolean = false,
) {
    // The callers' other names for the same choices: emphasized/prominent mean a large note,
    // compact and muted the default small muted one; warning and error recolour the note.
    val large = (large || emphasized || prominent) && !compact && !muted
    // The warning flag never changes the text colour. Only the icon turns to the warning colour.
    val textColor = color ?: if (useErrorColor) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    // Tint precedence is tint, then color, then error, then warning, then the iconTint parameter.
    // So useErrorColor with warning gives the error colour.
    val iconTint = tint ?: color ?: when {
        useErrorColor -> MaterialTheme.colorScheme.error
        warning -> MaterialTheme.extended.warning
        else -> iconTint
    }
    // The row aligns to the top, so the icon stays at the first line when the text wraps. The 1dp
    // or 2dp top padding nudges it level with that line.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(if (large) 18.dp else 16.dp)
                .padding(top = if (large) 1.dp else 2.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(if (large) 10.dp else 8.dp))
        Text(
            text = text,
            color = textColor,
            style = if (large) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Two forms: with [labelWidth] set, a fixed-width label column operates as an
 * aligned two-column view row; without it, the label fills from the left and
 * a secondary value sits at the right edge.
 */
@Composable
fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String? = null,
    modifier: Modifier = Modifier,
    labelWidth: Dp? = null,
) {
    if (labelWidth != null) {
        Row(modifier = modifier, verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = label,
                modifier = Modifier.width(labelWidth),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // A null value shows as empty text. The weight lets the value take whatever width
            // remains after the icon, spacer and fixed label column.
            Text(
                text = value ?: "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            modifier = Modifier.weight(if (value != null) 1f else 1f, fill = value != null),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            // This value is unweighted, so the Row measures it before the weighted label. It keeps
            // its natural width and is cut with an ellipsis on one line.
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
