package com.allavel.launcher.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

// ===== Dialogs =====

/** Material 3 alert dialog with the launcher's defaults; `confirmButton` may be left out. */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    RegisterOpen(onDismissRequest)
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
    )
}

/** [AlertDialog] named by its dismiss callback. */
@Composable
fun AllavelDialog(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
    )
}

/**
 * Yes/no question. The confirm button runs [onConfirm] and then [onDismiss]; a destructive
 * action gets the error colour.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String? = null,
    confirmLabel: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    message: String? = null,
    confirmText: String? = null,
    confirm: String? = null,
    dangerous: Boolean = false,
    dismissLabel: String? = null,
) {
    val danger = destructive || dangerous
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onConfirm()
                    onDismiss()
                },
                colors = if (danger) {
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    )
                } else {
                    accentButtonColors()
                },
            ) { Text(confirmLabel ?: confirmText ?: confirm ?: title) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissLabel ?: CommonStrings.cancel()) }
        },
        title = { Text(title) },
        text = (body ?: message)?.let { b -> { Text(b, style = MaterialTheme.typography.bodyMedium) } },
    )
}

/**
 * Single-line text prompt. Enter (or the confirm button) hands the trimmed, non-blank text to
 * [onConfirm] and closes the dialog; the field takes focus when the dialog opens.
 */
@Composable
fun TextFieldDialog(
    title: String,
    label: String,
    initial: String = "",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    confirmText: String? = null,
    confirmLabel: String? = null,
    confirm: String? = null,
) {
    val value = remember { mutableStateOf(TextFieldValue(initial)) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestTextFieldFocus(focus) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = value.value.text.isNotBlank(),
                onClick = {
                    onConfirm(value.value.text.trim())
                    onDismiss()
                },
            ) { Text(confirmText ?: confirmLabel ?: confirm ?: CommonStrings.save()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value.value,
                onValueChange = { value.value = it },
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onPreviewKeyEvent(TextFieldDialogKeyHandler(onConfirm, onDismiss, value)),
            )
        },
    )
}

// ===== Buttons =====

/** Button colours filled with the theme accent. */
@Composable
fun accentButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = MaterialTheme.extended.accent,
    contentColor = MaterialTheme.extended.onAccent,
)

/** Accent-filled button with a text label and an optional leading icon. */
@Composable
fun AccentButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    label: String? = null,
    leadingIcon: ImageVector? = null,
    leading: ImageVector? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = accentButtonColors(),
        contentPadding = contentPadding,
    ) {
        (icon ?: leadingIcon ?: leading)?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text ?: label ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Plain text tooltip shown on hover over [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(text: String, content: @Composable () -> Unit) {
    // Armed only once the pointer has moved over the area, so a tooltip doesn't pop up under a
    // cursor that a layout change left resting there.
    val armed = remember { mutableStateOf(false) }
    TooltipArea(
        tooltip = {
            if (armed.value) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.inverseSurface,
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                    shadowElevation = 4.dp,
                ) {
                    Text(
                        text,
                        modifier = Modifier.widthIn(max = 320.dp).padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        modifier = Modifier.pointerInput(Unit) { awaitPointerEventScope { trackTooltipArmed(armed) } },
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
        content = content,
    )
}

/**
 * Whether the tooltip may show after a pointer event: leaving the area disarms it, a move to a new
 * position arms it, anything else keeps the current state.
 */
internal fun tooltipArmed(armed: Boolean, last: Offset?, type: PointerEventType, position: Offset): Boolean =
    when (type) {
        PointerEventType.Exit -> false
        PointerEventType.Move -> armed || (last != null && last != position)
        else -> armed
    }

/**
 * Icon button whose description doubles as its hover tooltip. [active] tints the icon with the
 * accent; [tint]/[color] set the icon colour outright.
 */
@Composable
fun TooltipIconButton(
    icon: ImageVector? = null,
    contentDescription: String? = null,
    action: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    tint: Color? = null,
    color: Color? = null,
    focusable: Boolean = true,
    imageVector: ImageVector? = null,
    tooltip: String? = null,
    description: String? = null,
    label: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val text = contentDescription ?: tooltip ?: description ?: label ?: ""
    val iconColor = tint ?: color ?: if (active) MaterialTheme.extended.accent else LocalContentColor.current
    Tooltip(text) {
        IconButton(
            onClick = { (onClick ?: action)?.invoke() },
            modifier = modifier.then(if (focusable) Modifier else Modifier.focusProperties { canFocus = false }),
            enabled = enabled,
            colors = IconButtonDefaults.iconButtonColors(contentColor = iconColor),
        ) {
            Icon(icon ?: imageVector ?: Icons.Outlined.ErrorOutline, contentDescription = text)
        }
    }
}

// ===== Progress =====

/** Indeterminate (or, with [progress], determinate) spinner in the accent colour. */
@Composable
fun CircularProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.extended.accent,
    strokeWidth: Dp = ProgressIndicatorDefaults.CircularStrokeWidth,
    progress: (() -> Float)? = null,
) {
    if (progress != null) {
        androidx.compose.material3.CircularProgressIndicator(
            progress = progress,
            modifier = modifier,
            color = color,
            strokeWidth = strokeWidth,
        )
    } else {
        androidx.compose.material3.CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
    }
}

/** Indeterminate (or, with [progress], determinate) bar in the accent colour. */
@Composable
fun LinearProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.extended.accent,
    progress: (() -> Float)? = null,
) {
    if (progress != null) {
        androidx.compose.material3.LinearProgressIndicator(progress = progress, modifier = modifier, color = color)
    } else {
        androidx.compose.material3.LinearProgressIndicator(modifier = modifier, color = color)
    }
}

/**
 * Progress bar with its title above and an optional stage line below; a null fraction shows an
 * indeterminate bar.
 */
@Composable
fun LabeledProgress(
    title: String? = null,
    fraction: Float? = null,
    modifier: Modifier = Modifier,
    stage: String? = null,
    label: String? = null,
    text: String? = null,
    progress: Float? = null,
    detail: String? = null,
    status: String? = null,
    subtitle: String? = null,
    trailing: String? = null,
    note: String? = null,
) {
    val value = fraction ?: progress
    // With a title given, a label is the secondary line.
    val secondary = stage ?: detail ?: status ?: subtitle ?: trailing ?: label?.takeIf { title != null }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title ?: label ?: text ?: "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (value != null) {
                Text(
                    "${(value.coerceIn(0f, 1f) * 100).toInt()}%",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (value != null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), progress = { value.coerceIn(0f, 1f) })
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        for (line in listOfNotNull(secondary, note)) {
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ===== Banners =====

/** Error message on the error container, with a retry button when a retry action is given. */
@Composable
fun ErrorBanner(
    message: String? = null,
    modifier: Modifier = Modifier,
    text: String? = null,
    onAction: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
) {
    val retry = onRetry ?: onAction
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(message ?: text ?: "", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (retry != null) {
                TextButton(onClick = retry) {
                    Text(
                        CommonStrings.retry(),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }
    }
}

// ===== Inputs =====

/** On/off switch; the label (under any of its names) is the switch's accessible description. */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    contentDescription: String? = null,
    accessibilityLabel: String? = null,
) {
    val description = label ?: contentDescription ?: accessibilityLabel
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = if (description != null) {
            modifier.semantics { this.contentDescription = description }
        } else {
            modifier
        },
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = MaterialTheme.extended.accent,
            checkedThumbColor = MaterialTheme.extended.onAccent,
        ),
    )
}

/** One-line search box with a search icon and a reset button while it holds text. */
@Composable
fun SearchField(
    value: String? = null,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    text: String? = null,
    onTextChange: ((String) -> Unit)? = null,
) {
    val current = value ?: text ?: ""
    val change: (String) -> Unit = { (onValueChange ?: onTextChange)?.invoke(it) }
    OutlinedTextField(
        value = current,
        onValueChange = change,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
        trailingIcon = if (current.isNotEmpty()) {
            {
                IconButton(onClick = { change("") }) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = CommonStrings.reset(),
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions.Default,
        shape = MaterialTheme.shapes.medium,
    )
}

/**
 * Drop-down picker: a read-only field showing the selected option's label that opens a menu of
 * [options]. Each parameter group also answers to the other names its callers use.
 */
@Composable
fun <T> Selector(
    label: String? = null,
    options: List<T>? = null,
    selected: T? = null,
    labelOf: ((T) -> String)? = null,
    onSelect: ((T) -> Unit)? = null,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    hint: String? = null,
    title: String? = null,
    items: List<T>? = null,
    value: T? = null,
    selectedItem: T? = null,
    optionLabel: ((T) -> String)? = null,
    itemLabel: ((T) -> String)? = null,
    itemText: ((T) -> String)? = null,
    getLabel: ((T) -> String)? = null,
    optionText: ((T) -> String)? = null,
    onSelection: ((T) -> String)? = null,
    onSelected: ((T) -> Unit)? = null,
    onValueChange: ((T) -> Unit)? = null,
    icon: ImageVector? = null,
    note: String? = null,
) {
    val all = options ?: items ?: emptyList()
    val current = selected ?: value ?: selectedItem
    val nameOf: (T) -> String = labelOf ?: optionLabel ?: itemLabel ?: itemText ?: getLabel ?: optionText
        ?: onSelection ?: { it.toString() }
    val pick: (T) -> Unit = { (onSelect ?: onSelected ?: onValueChange)?.invoke(it) }
    val lead = leadingIcon ?: icon
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box {
            OutlinedTextField(
                value = current?.let(nameOf) ?: "",
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                label = (label ?: title)?.let { l -> { Text(l) } },
                leadingIcon = lead?.let { i -> { Icon(i, contentDescription = null) } },
                trailingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.ExpandMore,
                        contentDescription = null,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Transparent layer over the field: a click anywhere on it opens the menu.
            Surface(
                onClick = { open = true },
                color = Color.Transparent,
                modifier = Modifier.matchParentSize().padding(top = 8.dp),
            ) {}
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                for (option in all) {
                    DropdownMenuItem(
                        text = { Text(nameOf(option)) },
                        onClick = {
                            open = false
                            pick(option)
                        },
                    )
                }
            }
        }
        for (line in listOfNotNull(hint, note)) {
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
