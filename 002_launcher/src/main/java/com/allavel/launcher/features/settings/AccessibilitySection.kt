package com.allavel.launcher.features.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.allavel.launcher.core.settings.AccessibilityOptions
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.ReadableFont
import com.allavel.launcher.core.settings.ReadableTextOptions
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import kotlin.math.roundToInt

/**
 * The "Accessibility" settings section, shown only behind [BetaFeature.ACCESSIBILITY]:
 *  - high contrast and reduced motion switches;
 *  - follow-system-motion, gated on [BetaFeature.SYSTEM_MOTION];
 *  - readable text controls, gated on [BetaFeature.READABLE_TEXT];
 *  - a UI scale slider with a reset button.
 */
@Composable
fun AccessibilitySection(context: FeatureContext) {
    // Nothing in this section composes unless the accessibility beta flag is on, including the
    // settings collection below.
    if (!rememberBeta(BetaFeature.ACCESSIBILITY)) return
    val services = context.services
    val settings by services.settings.state.collectAsState()

    SettingsCard(AccessibilityStrings.title(), Icons.Outlined.Accessibility) {
        LabeledRow(AccessibilityStrings.highContrast(), AccessibilityStrings.highContrastHint()) {
            // Resolved here because the semantics block is not a composable scope, so it can only
            // capture an already-resolved string.
            val highContrastLabel = AccessibilityStrings.highContrast()
            Switch(
                checked = settings.highContrast,
                onCheckedChange = { services.settings.update { s -> s.copy(highContrast = it) } },
                // Explicit label on the switch itself, not just the row.
                modifier = Modifier.semantics { contentDescription = highContrastLabel },
            )
        }

        LabeledRow(AccessibilityStrings.reducedMotion(), AccessibilityStrings.reducedMotionHint()) {
            val reducedMotionLabel = AccessibilityStrings.reducedMotion()
            Switch(
                checked = settings.reducedMotion,
                onCheckedChange = { services.settings.update { s -> s.copy(reducedMotion = it) } },
                modifier = Modifier.semantics { contentDescription = reducedMotionLabel },
            )
        }

        // Follow-system-motion, gated on its own beta flag.
        if (rememberBeta(BetaFeature.SYSTEM_MOTION)) {
            LabeledRow(AccessibilityStrings.followSystem(), AccessibilityStrings.followSystemHint()) {
                val followSystemLabel = AccessibilityStrings.followSystem()
                Switch(
                    checked = settings.followSystemMotion,
                    onCheckedChange = {
                        services.settings.update { s -> s.copy(followSystemMotion = it) }
                    },
                    modifier = Modifier.semantics { contentDescription = followSystemLabel },
                )
            }
        }

        // Readable text: readable-font choice + app text-scale, gated on its own beta flag.
        if (rememberBeta(BetaFeature.READABLE_TEXT)) {
            ReadableTextControls(context)
        }

        // UI scale: the live drag value is local and the global preference is only written
        // when the drag settles. `remember(settings.uiScale)` re-syncs after an external
        // update (and the reset button).
        var uiScale by remember(settings.uiScale) { mutableFloatStateOf(AccessibilityOptions.clampScale(settings.uiScale)) }
        // The percentage shown and announced, e.g. 1.25 becomes 125.
        val uiScaleTick = (uiScale * 100).roundToInt()
        Text(text = AccessibilityStrings.uiScale(uiScaleTick), style = MaterialTheme.typography.bodyLarge)
        val uiScaleLabel = AccessibilityStrings.uiScaleLabel()
        val uiScaleValue = AccessibilityStrings.uiScaleValue(uiScaleTick)
        // 0.9 to 1.5 with 11 steps gives 13 positions 0.05 apart (0.6 / 12), matching the snap in
        // onValueChange. Changing the range or steps without the other puts the two out of step.
        // onValueChangeFinished reads the state at call time, so it writes the last snapped value.
        Slider(
            value = uiScale,
            // Snaps to 5% steps.
            onValueChange = { uiScale = (it * 20).roundToInt() / 20f },
            // Names the slider and reads its value as a percentage.
            modifier = Modifier.semantics {
                contentDescription = uiScaleLabel
                stateDescription = uiScaleValue
            },
            valueRange = 0.9f..1.5f,
            steps = 11,
            onValueChangeFinished = {
                services.settings.update { s -> s.copy(uiScale = uiScale) }
            },
        )
        // Offers a reset only when the scale is off 1. Renders nothing otherwise.
        if (settings.uiScale != 1f) {
            TextButton(
                onClick = {
                    services.settings.update { s -> s.copy(uiScale = 1f) }
                },
            ) { Text(AccessibilityStrings.uiScaleReset()) }
        }
    }
}

/**
 * Readable font choice and app text scale.
 */
@Composable
private fun ReadableTextControls(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()

    // The when is exhaustive, so a new ReadableFont entry will not compile until it gets a label
    // here.
    fun label(f: ReadableFont): Tr = when (f) {
        ReadableFont.DEFAULT -> AccessibilityStrings.fontDefault
        ReadableFont.READABLE -> AccessibilityStrings.fontReadable
        ReadableFont.DYSLEXIC -> AccessibilityStrings.fontDyslexic
    }

    // Labels resolved in composition and exposed through Selector's getLabel.
    val fontLabels = ReadableFont.entries.associateWith { label(it)() }
    // getValue cannot miss, because fontLabels is built from the same entries passed as options.
    Selector(
        title = AccessibilityStrings.font(),
        options = ReadableFont.entries,
        selected = settings.readableFont,
        getLabel = { font -> fontLabels.getValue(font) },
        onSelected = { font ->
            services.settings.update { s -> s.copy(readableFont = font) }
        },
        modifier = Modifier.fillMaxWidth(),
        hint = AccessibilityStrings.fontHint(),
    )

    // Text scale: the live drag value is local and the global preference is only written
    // when the drag settles. `remember(settings.textScale)` re-syncs after an external update
    // (and the reset button).
    var textScale by remember(settings.textScale) {
        // The stored value is clamped before it reaches the slider, so the starting position comes
        // from ReadableTextOptions rather than the raw preference.
        mutableFloatStateOf(ReadableTextOptions.clampTextScale(settings.textScale))
    }
    val textScaleTick = (textScale * 100).roundToInt()
    Text(
        text = AccessibilityStrings.textScale(textScaleTick),
        style = MaterialTheme.typography.bodyLarge,
    )
    val textScaleLabel = AccessibilityStrings.textScaleLabel()
    // Reuses the UI-scale value string, so both sliders announce their percentage in the same
    // format.
    val textScaleValue = AccessibilityStrings.uiScaleValue(textScaleTick)
    // 0.85 to 1.6 with 14 steps gives 16 positions 0.05 apart (0.75 / 15). Both ends are multiples
    // of 0.05, so the snap never lands outside the range.
    Slider(
        value = textScale,
        // Snaps to 5% steps.
        onValueChange = { textScale = (it * 20).roundToInt() / 20f },
        modifier = Modifier.semantics {
            contentDescription = textScaleLabel
            stateDescription = textScaleValue
        },
        valueRange = 0.85f..1.6f,
        steps = 14,
        onValueChangeFinished = {
            services.settings.update { s -> s.copy(textScale = textScale) }
        },
    )
    // Offers a reset only when off 1.0. Renders nothing otherwise.
    if (settings.textScale != 1f) {
        TextButton(
            onClick = {
                services.settings.update { s -> s.copy(textScale = 1f) }
            },
        ) { Text(AccessibilityStrings.textScaleReset()) }
    }
}
