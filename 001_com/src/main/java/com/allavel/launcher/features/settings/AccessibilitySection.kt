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
 * Settings → Accessibility. Hidden entirely behind [BetaFeature.ACCESSIBILITY].
 */
@Composable
fun AccessibilitySection(context: FeatureContext) {
    // When the beta is off, the section returns before reading settings and renders nothing.
    if (!rememberBeta(BetaFeature.ACCESSIBILITY)) return
    val services = context.services
    val settings by services.settings.state.collectAsState()

    SettingsCard(title = AccessibilityStrings.title(), icon = Icons.Outlined.Accessibility) {
        LabeledRow(title = AccessibilityStrings.highContrast(), subtitle = AccessibilityStrings.highContrastHint()) {
            val label = AccessibilityStrings.highContrast()
            Switch(
                checked = settings.highContrast,
                onCheckedChange = remember(services) { { v: Boolean -> services.settings.update { it.copy(highContrast = v) } } },
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
        LabeledRow(title = AccessibilityStrings.reducedMotion(), subtitle = AccessibilityStrings.reducedMotionHint()) {
            val label = AccessibilityStrings.reducedMotion()
            Switch(
                checked = settings.reducedMotion,
                onCheckedChange = remember(services) { { v: Boolean -> services.settings.update { it.copy(reducedMotion = v) } } },
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
        if (rememberBeta(BetaFeature.SYSTEM_MOTION)) {
            LabeledRow(title = AccessibilityStrings.followSystem(), subtitle = AccessibilityStrings.followSystemHint()) {
                val label = AccessibilityStrings.followSystem()
                Switch(
                    checked = settings.followSystemMotion,
                    onCheckedChange = remember(services) { { v: Boolean -> services.settings.update { it.copy(followSystemMotion = v) } } },
                    modifier = Modifier.semantics { contentDescription = label },
                )
            }
        }

        if (rememberBeta(BetaFeature.READABLE_TEXT)) {
            ReadableTextControls(context)
        }

        // UI scale slider. Persisted on release so a drag saves once, not on every tick.
        var dragging by remember(settings.uiScale) { mutableFloatStateOf(AccessibilityOptions.clampScale(settings.uiScale)) }
        val percent = (dragging * 100).roundToInt()
        Text(AccessibilityStrings.uiScale(percent), style = MaterialTheme.typography.bodyLarge)
        val sliderLabel = AccessibilityStrings.uiScaleLabel()
        val sliderValue = AccessibilityStrings.uiScaleValue(percent)
        Slider(
            value = dragging,
            onValueChange = { v: Float -> dragging = (v * 20).roundToInt() / 20f },
            modifier = Modifier.semantics {
                contentDescription = sliderLabel
                stateDescription = sliderValue
            },
            valueRange = 0.9f..1.5f,
            steps = 11,
            onValueChangeFinished = { services.settings.update { it.copy(uiScale = dragging) } },
        )
        // Compares the stored value, not the drag value, so Reset appears only after a release
        // saves a scale other than 1.
        if (settings.uiScale != 1f) {
            TextButton(
                onClick = remember(services) { { services.settings.update { it.copy(uiScale = 1f) } } },
            ) { Text(AccessibilityStrings.uiScaleReset()) }
        }
    }
}

/**
 * The ReadableText beta's controls: a font selector and a text-scale slider.
 */
@Composable
private fun ReadableTextControls(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()

    // The `when` is an expression over the enum, so adding a ReadableFont fails to compile until
    // it gets a label here.
    fun label(f: ReadableFont): Tr = when (f) {
        ReadableFont.DEFAULT -> AccessibilityStrings.fontDefault
        ReadableFont.READABLE -> AccessibilityStrings.fontReadable
        ReadableFont.DYSLEXIC -> AccessibilityStrings.fontDyslexic
    }

    // Labels are resolved once per composition, so labelOf only does a map lookup. getValue cannot
    // miss because every entry is a key.
    val labels = ReadableFont.entries.associateWith { label(it)() }

    Selector(
        label = AccessibilityStrings.font(),
        options = ReadableFont.entries,
        selected = settings.readableFont,
        labelOf = remember(labels) { { f: ReadableFont -> labels.getValue(f) } },
        onSelect = remember(services) { { f: ReadableFont -> services.settings.update { it.copy(readableFont = f) } } },
        modifier = Modifier.fillMaxWidth(),
        hint = AccessibilityStrings.fontHint(),
    )

    // Same pattern as the UI scale: the drag value is local and keyed on the stored scale, and it
    // is saved only on release.
    var dragging by remember(settings.textScale) { mutableFloatStateOf(ReadableTextOptions.clampTextScale(settings.textScale)) }
    val percent = (dragging * 100).roundToInt()
    Text(AccessibilityStrings.textScale(percent), style = MaterialTheme.typography.bodyLarge)
    val sliderLabel = AccessibilityStrings.textScaleLabel()
    val sliderValue = AccessibilityStrings.uiScaleValue(percent)
    // 0.85..1.6 with 14 steps gives 16 positions 0.05 apart, matching the rounding in
    // onValueChange, e.g. 0.87 → 17.4 → 17 → 0.85.
    Slider(
        value = dragging,
        onValueChange = { v: Float -> dragging = (v * 20).roundToInt() / 20f },
        modifier = Modifier.semantics {
            contentDescription = sliderLabel
            stateDescription = sliderValue
        },
        valueRange = 0.85f..1.6f,
        steps = 14,
        onValueChangeFinished = { services.settings.update { it.copy(textScale = dragging) } },
    )
    if (settings.textScale != 1f) {
        TextButton(
            onClick = remember(services) { { services.settings.update { it.copy(textScale = 1f) } } },
        ) { Text(AccessibilityStrings.textScaleReset()) }
    }
}
