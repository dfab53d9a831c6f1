/*
 * Reusable Compose pieces that the hosting screens place inside one scrolling, width-capped page.
 * The wizard pieces take a step number from the caller and work out segment fills, the current
 * label and the back/next bar from it. Choice cards and status pills hold no selection or status
 * state of their own; they only turn the caller's flags and tones into colors and borders.
 * Clipboard writes go through DesktopIntegration. The FeatureContext extension then posts the
 * shared "copied" notice, while the address row hands feedback to a caller callback. On-screen
 * addresses pass through StreamerMode, but the copy button always copies the raw address.
 */
package com.allavel.launcher.features.hosting

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.components.rememberRemoteImage
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing
import com.allavel.launcher.ui.theme.motionSpec
import java.util.Locale

// ─────────────────────────── shared building blocks ───────────────────────────

/** Centered, width-capped page wrapper for the hosting views. */
@Composable
fun HostingPage(
    context: FeatureContext,
    maxWidth: Dp = 1100.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // In compact windows the horizontal padding shrinks from 28 dp to 16 dp; the vertical padding
    // stays at 20 dp either way.
    val compact = context.windowSize.isCompact()
    // The same scroll state feeds both verticalScroll and the scrollbar adapter, so the bar
    // follows the content. Separate instances would leave the bar out of step with the content.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer column centers this inner column, which caps content at maxWidth. In a
            // 1600 dp window with 28 dp side padding, 1544 dp is available, so the content is 1100
            // dp wide and centered; narrower windows just fill the width.
            Column(
                modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) { content() }
        }
        // The scrollbar is a Box sibling laid over the end edge rather than a child of the
        // scrolled column, so it stays in place while the content moves.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/**
 * Copies the text first, then posts the shared "copied" info message through the context's
 * notifier once the clipboard call returns.
 */
fun FeatureContext.copy(text: String) {
    DesktopIntegration.copyToClipboard(text)
    services.notifier.info(UiText.of(CommonStrings.copied))
}

/**
 * Each tone maps to one dot color in StatusPill.
 */
enum class StatusTone { LIVE, BUSY, BAD, IDLE }

@Composable
fun StatusPill(label: String, tone: StatusTone, modifier: Modifier = Modifier) {
    val ext = MaterialTheme.extended
    // This when is exhaustive over the enum, so adding a tone means adding its color here too.
    val dot = when (tone) {
        StatusTone.LIVE -> ext.accent
        StatusTone.BUSY -> ext.warning
        StatusTone.BAD -> MaterialTheme.colorScheme.error
        StatusTone.IDLE -> MaterialTheme.colorScheme.outline
    }
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8 dp dot, clipped to a circle, shows the tone color before the label.
            Box(
                Modifier.size(8.dp).clip(CircleShape).background(dot)
            )
            Spacer(Modifier.width(6.dp))
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun SpecLine(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
    accent: Boolean = false,
) {
    Row(modifier, verticalAlignment = Alignment.Top) {
        // The icon is decorative and has no content description. Because the Row aligns to Top,
        // the 1 dp top padding nudges it down to sit level with the first text line.
        Icon(
            icon, null, Modifier.size(20.dp).padding(top = 1.dp),
            tint = if (accent) MaterialTheme.extended.accent else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(10.dp))
        // When strong is set, the text uses bodyLarge at medium weight; otherwise it uses
        // bodyMedium.
        Text(
            text,
            style = if (strong) MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
            else MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Step indicator for the creation wizard. */
@Composable
fun WizardHeader(step: Int, total: Int, labels: List<String>, question: String, hint: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The number of labels sets the number of segments; total is only used in the "step
            // of" text below.
            labels.forEachIndexed { index, label ->
                val done = index < step
                // When a segment changes between done and not done, its fill color animates with
                // the theme's spring motion instead of jumping.
                val color by animateColorAsState(
                    targetValue = if (done) MaterialTheme.extended.accent else MaterialTheme.colorScheme.surfaceContainerHighest,
                    animationSpec = motionSpec(spring()),
                )
                // weight(1f) gives every segment an equal share of the row width.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        shape = CircleShape,
                        color = color,
                    ) {}
                    // Only the label at step - 1 gets the stronger onSurface color. With step 0 no
                    // segment is filled and no label is highlighted, and with step above
                    // labels.size every segment is filled and none is highlighted.
                    Text(
                        label,
                        color = if (index == step - 1) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        Text(
            HostingStrings.stepOf(step, total),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(question, style = MaterialTheme.typography.headlineSmall)
        // When hint is null, nothing is shown below the question.
        if (hint != null) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Bottom navigation for the wizard. */
@Composable
fun WizardNav(
    onBack: (() -> Unit)?,
    nextLabel: String,
    nextIcon: ImageVector = Icons.AutoMirrored.Outlined.ArrowForward,
    nextEnabled: Boolean = true,
    accentNext: Boolean = false,
    onNext: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null for onBack removes the back button entirely, for example on a first step.
        if (onBack != null) {
            OutlinedButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 22.dp, vertical = 14.dp)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(HostingStrings.wizardBack(), style = MaterialTheme.typography.labelLarge)
            }
        }
        // The weighted spacer keeps the next button at the trailing edge whether or not a back
        // button is shown.
        Spacer(Modifier.weight(1f))
        val ext = MaterialTheme.extended
        // accentNext swaps in the extended accent and onAccent colors; otherwise the default
        // button colors apply. nextEnabled controls only whether the button is enabled.
        Button(
            onClick = onNext,
            enabled = nextEnabled,
            colors = if (accentNext) ButtonDefaults.buttonColors(
                containerColor = ext.accent,
                contentColor = ext.onAccent,
            ) else ButtonDefaults.buttonColors(),
            contentPadding = PaddingValues(horizontal = 26.dp, vertical = 14.dp),
        ) {
            Text(nextLabel, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(8.dp))
            Icon(nextIcon, null, Modifier.size(18.dp))
        }
    }
}

/** Selectable card for wizard and config choices. */
@Composable
fun ChoiceCard(
    selected: Boolean,
    onClick: () -> Unit,
    title: String,
    body: String?,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit,
    badge: String? = null,
) {
    // The border color animates between accent and outlineVariant. The border width below switches
    // straight from 1 dp to 2 dp without animation.
    val border by animateColorAsState(
        targetValue = if (selected) MaterialTheme.extended.accent else MaterialTheme.colorScheme.outlineVariant,
        animationSpec = motionSpec(spring()),
    )
    // Passing onClick makes the whole card clickable, and the focus ring uses the card's large
    // shape so the outline matches its corners.
    Card(
        onClick = onClick,
        modifier = modifier.focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.extended.accentContainer.copy(alpha = 0.35f)
            else MaterialTheme.colorScheme.surfaceContainer,
        ),
        border = BorderStroke(if (selected) 2.dp else 1.dp, border),
    ) {
        Row(
            Modifier.padding(16.dp).heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot sits in a fixed 44 dp box, so titles line up across cards whatever
            // the leading content's size.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { leading() }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the remaining width and ellipsizes, so the badge next to it
                    // stays fully visible.
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (badge != null) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                            Text(badge, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                if (body != null) Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // The check icon and its spacer appear only on the selected card.
            if (selected) {
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Outlined.CheckCircle, null, tint = MaterialTheme.extended.accent)
            }
        }
    }
}

/** Remote image clipped to a small shape, or the fallback icon when no image is available. */
@Composable
fun RemoteIcon(url: String?, fallback: ImageVector, size: Dp = 36.dp) {
    val bitmap by rememberRemoteImage(url = url, size = size)
    // Copying the delegated value into a local lets Kotlin smart-cast it to non-null for the Image
    // call.
    val b = bitmap
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = null,
            modifier = Modifier.size(size).clip(MaterialTheme.shapes.small),
        )
    } else {
        // Until a bitmap is available, the fallback icon is drawn at 80% of size; at the 36 dp
        // default that is 28.8 dp.
        Icon(fallback, null, Modifier.size(size * 0.8f), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Connection address with a copy button; the shown text goes through Streamer Mode. */
@Composable
fun AddressBlock(address: String, large: Boolean = true, onCopied: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Row(
            Modifier.padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Public, null, Modifier.size(20.dp), tint = MaterialTheme.extended.accent)
            Spacer(Modifier.width(10.dp))
            // Only the displayed text goes through StreamerMode with the current language; the
            // copy action below uses the unmodified address.
            Text(
                StreamerMode.address(address, LocalLanguage.current),
                style = if (large) MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold)
                else MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            Tooltip(HostingStrings.copyAddress()) {
                // Copies the raw address, then calls onCopied so the caller decides what feedback
                // to show.
                FilledTonalIconButton(onClick = { DesktopIntegration.copyToClipboard(address); onCopied() }) {
                    Icon(Icons.Outlined.ContentCopy, HostingStrings.copyAddress())
                }
            }
        }
    }
}

/**
 * Forces two decimals with Locale.US, so the separator is always a dot whatever the default
 * locale: 3.456 becomes "3.46" and 5.0 becomes "5.00".
 */
fun formatUsd(value: Double): String = "%.2f".format(Locale.US, value)
