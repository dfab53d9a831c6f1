/*
 * Shared Compose building blocks for launcher screens: a page header with an optional back arrow,
 * section headings, a width-capped page column, an empty-list placeholder and several choice rows
 * (checkbox, radio, radio card, instance, switch). Several composables accept alternative
 * parameters for the same role (navigator/onBack/parent, onCheckedChange/onChange/onToggle,
 * label/text/value) and use the first non-null one through an elvis chain. In CheckboxRow,
 * RadioRow and SettingSwitch, the whole row carries the toggle or selection semantics and the
 * inner control gets a null click handler, so a tap anywhere fires the callback once and is
 * announced as one control. Checked and selected colours come from MaterialTheme.extended.accent.
 */
package com.allavel.launcher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.layout.Layout
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.theme.extended

/** Narrowest the header title may get beside its actions before the actions move below it. */
internal val HEADER_MIN_TITLE = 240.dp

// ===== Headers =====

/** Back arrow that pops [navigator]; hidden while there is nothing to go back to. */
@Composable
fun BackButton(navigator: Navigator, modifier: Modifier = Modifier) {
    // Returning before emitting anything reserves no space, so when the stack cannot pop, the
    // header title sits flush with the start edge.
    if (!navigator.canGoBack) return
    IconButton(onClick = { navigator.pop() }, modifier = modifier) {
        // The content description is read from CommonStrings.back, so screen readers announce it
        // in the current language.
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = CommonStrings.back())
    }
}

/**
 * Page header: optional back arrow, title with an optional subtitle, and [actions] at the trailing
 * edge (below the title when the row is too narrow, see [ScreenHeaderMeasurePolicy]).
 */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    navigator: Navigator? = null,
    onBack: Navigator? = null,
    parent: Navigator? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Precedence is navigator, then onBack, then parent; with all three null no back arrow is
    // drawn.
    val nav = navigator ?: onBack ?: parent
    // The content emits exactly two children in order, the title row first and the actions row
    // second, and ScreenHeaderMeasurePolicy receives them in that order; adding or reordering
    // children here changes what it measures.
    Layout(
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (nav != null) BackButton(nav, Modifier.padding(end = 4.dp))
                // weight with fill = false lets the title column shrink beside the back arrow, but
                // a short title keeps its natural width instead of stretching.
                Column(Modifier.weight(1f, fill = false)) {
                    // Titles are capped at two lines and then ellipsised.
                    Text(
                        title,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        },
        modifier = modifier.fillMaxWidth(),
        measurePolicy = ScreenHeaderMeasurePolicy,
    )
}

/** Section heading inside a page, with optional trailing content on the same row. */
@Composable
fun SectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The text takes weight 1f, so the trailing content keeps its natural width and is pushed to
    // the end edge.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        trailing()
    }
}

/** Section heading with a muted subtitle below it. */
@Composable
fun SectionHeader(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    // The 2dp spacing only appears when a subtitle is present, because a lone title has no
    // neighbour to space from.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (subtitle != null) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Page content column, capped at the reading width and centred. */
@Composable
fun PageColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first and pageWidth after it; the content lambda runs in
    // this column's scope.
    Column(modifier.pageWidth(), verticalArrangement = verticalArrangement, content = content)
}

/** Centred icon, title and body for a list with nothing in it; [content] goes below (e.g. an action). */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    message: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(
        modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative, with a null description, because the title below carries the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // body wins over message even when it is empty: body = "" with message = "Nothing here"
        // gives text = "", and the check below then draws no body text at all.
        val text = body ?: message
        if (!text.isNullOrEmpty()) {
            // Capping at 480dp makes long messages wrap into a narrow block on wide windows.
            Text(
                text,
                modifier = Modifier.widthIn(max = 480.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Extra content such as an action button follows the text with the same 8dp spacing.
        content()
    }
}

// ===== Choice rows =====

/** Checkbox with its label; the whole row toggles. */
@Composable
fun CheckRow(
    checked: Boolean,
    label: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    value: String? = null,
    onChange: ((Boolean) -> Unit)? = null,
    onToggle: ((Boolean) -> Unit)? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    // Precedence is onCheckedChange, onChange, then onToggle. When all are null, the row stays
    // clickable but nothing changes, because checked is owned by the caller.
    val change = onCheckedChange ?: onChange ?: onToggle
    CheckboxRow(checked, { change?.invoke(it) }, modifier, enabled) {
        // The label falls back to value, then to an empty string, so the row always has a Text.
        Text(label ?: value ?: "", style = MaterialTheme.typography.bodyMedium)
    }
}

/** Checkbox followed by arbitrary [content]; the whole row toggles. */
@Composable
fun CheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // toggleable calls onCheckedChange with the inverse of checked, so a tap on an unchecked row
    // passes true.
    Row(
        modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the Checkbox display-only, so the click is handled once by
        // the row's toggleable and not twice.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = MaterialTheme.extended.accent,
                checkmarkColor = MaterialTheme.extended.onAccent,
            ),
        )
        // The Row has no arrangement, so the content sits directly after the checkbox with no gap.
        content()
    }
}

/** Radio button with its label (and [value] below it as a description when both are given); the whole row selects. */
@Composable
fun RadioRow(
    selected: Boolean,
    label: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String? = null,
    value: String? = null,
    onSelected: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // onClick is preferred over onSelected; with both null the row still shows as selectable, but
    // a tap does nothing.
    val select = onClick ?: onSelected
    // selectable calls onClick on every tap, including a tap on a row that is already selected, so
    // callers must tolerate repeats.
    Row(
        modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = { select?.invoke() })
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is display-only (onClick = null), for the same single-handler reason as the
        // checkbox in CheckboxRow.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.extended.accent),
        )
        Column {
            // The main line uses label, then text, then value. For example, label = "Fast" with
            // value = "Uses more memory" shows both lines, while label = null with value = "Fast"
            // shows only "Fast".
            Text(label ?: text ?: value ?: "", style = MaterialTheme.typography.bodyMedium)
            // The description line needs both label and value; text never produces a second line.
            if (label != null && value != null) {
                Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Selectable card with a radio button before its [content]; selected cards get an accent border. */
@Composable
fun RadioCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable RowScope.() -> Unit = {},
) {
    // This Surface overload handles the click and the selected semantics itself; the border is 2dp
    // accent when selected and 1dp outlineVariant otherwise.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = containerColor,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) MaterialTheme.extended.accent else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Display-only radio; the surrounding Surface's onClick is the only handler.
            RadioButton(
                selected = selected,
                onClick = null,
                colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.extended.accent),
            )
            // Caller content follows the radio with the Row's 8dp spacing.
            content()
        }
    }
}

/** Selectable row for an instance: icon, name and version line, plus trailing [content]. */
@Composable
fun InstanceChoiceRow(
    instance: Instance,
    selected: Boolean,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSelect: (() -> Unit)? = null,
    colors: Color? = null,
    selectedColor: Color? = null,
    selectedContainerColor: Color? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    // Precedence is selectedColor, selectedContainerColor, colors, then the theme's
    // secondaryContainer.
    val highlight = selectedColor ?: selectedContainerColor ?: colors ?: MaterialTheme.colorScheme.secondaryContainer
    // Unselected rows are transparent so the parent background shows through; only the selected
    // row gets the highlight.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) highlight else Color.Transparent,
    ) {
        // (onClick ?: onSelect) is resolved at tap time, with onClick preferred. There is no
        // enabled flag here, so the row is always selectable.
        Row(
            Modifier
                .selectable(selected = selected, role = Role.RadioButton, onClick = { (onClick ?: onSelect)?.invoke() })
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            InstanceIconView(instance, 32.dp)
            // The weighted column takes the leftover width, so the icon and trailing content keep
            // their sizes.
            Column(Modifier.weight(1f)) {
                // A long instance name is kept to one line and ellipsised.
                Text(instance.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The line reads "<minecraftVersion> · <loader displayName>". It is limited to one
                // line with the default clipping, not an ellipsis.
                Text(
                    "${instance.minecraftVersion} · ${instance.loader.displayName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            content()
        }
    }
}

/** Setting row: label and description on the left, a [Switch] on the right; the row toggles. */
@Composable
fun SettingSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    // toggleable uses Role.Switch and passes the inverse of checked to onCheckedChange.
    Row(
        modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted text column pushes the switch to the end edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            if (description != null) {
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // onCheckedChange = null leaves tap handling to the row's toggleable, so a tap on the
        // switch itself does not fire the callback twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled, label = label)
    }
}
