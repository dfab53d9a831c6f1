package com.allavel.launcher.features.aiassist.translate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.aiassist.AiMarkdown
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.pageTranslator
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.richtext.MarkdownView
import com.allavel.launcher.ui.richtext.RichTextStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Contenu du bouton « Traduire » + le libellé de sa zone d'affichage :
 * libellés UI localisés (`invoke`).
 */
internal val translateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Translate,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(AiAssistStrings.translate())
}

/**
 * Localized label for the machine-translation area, stored as a value so it can be passed directly
 * as a composable slot.
 */
internal val machineTranslationLabel: @Composable () -> Unit = {
    Text(AiAssistStrings.machineTranslation())
}

/**
 * Same 16 dp icon as in the button, without text; the null content description marks it as
 * decorative for accessibility services.
 */
internal val translateIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Translate, contentDescription = null, modifier = Modifier.size(16.dp))
}

/**
 * Renders [markdown] rich-text with an optional **Translate** action: a
 * "Translate" button (with consent preview); while running a `CircularProgressIndicator` + "Translating…";
 * after translation it renders the translated markdown plus a chip and an
 * "Show original"/"Show translation" toggle, with a "partial …" hint when the translation is partial;
 * on failure an inline error, and the Translate button again.
 *
 * The translation is held in [TranslatableMarkdown]-scoped state keyed by (key, markdown, target
 * language) and reset when that changes, so recomposition doesn't re-translate and switching language
 * or viewing another item starts fresh. When `BetaFeature.AI_TRANSLATION` is OFF it renders the plain
 * [MarkdownView] with no model and no network.
 *
 * @param key key of the item shown (also the translation cache key).
 * @param markdown the source rich-text to translate and render.
 * @param images image policy forwarded to `MarkdownView`.
 * @param modifier applied to the rendered markdown.
 * @param style rich-text style forwarded to [MarkdownView] (default `RichTextStyle.Document`).
 */
@Composable
fun TranslatableMarkdown(
    key: String,
    markdown: String,
    images: ImagePolicy?,
    modifier: Modifier = Modifier,
    style: RichTextStyle? = RichTextStyle.Document,
) {
    val beta = rememberBeta(BetaFeature.AI_TRANSLATION)
    // This early return skips every remember below. Turning the beta off, or blank markdown, drops
    // any translation and running state, and nothing is restored when it comes back.
    if (!beta || markdown.isBlank()) {
        // Beta OFF (or nothing to translate): render the plain markdown — no model, no network.
        MarkdownView(markdown, images, modifier, style)
        return
    }

    val services = LocalAppServices.current
    val translator = services.pageTranslator
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.TRANSLATE)

    // Reset when the item / markdown / target language changes.
    val translation = remember(key, markdown, language) { mutableStateOf<Translation?>(null) }
    // All four holders share the same keys so they reset together. A new item never inherits
    // another item's toggle, error or spinner.
    val showOriginal = remember(key, markdown, language) { mutableStateOf(false) }
    val running = remember(key, markdown, language) { mutableStateOf(false) }
    val error = remember(key, markdown, language) { mutableStateOf<UiText?>(null) }

    fun start() {
        running.value = true
        error.value = null
        scope.launch {
            try {
                // The coroutine writes to the state holders that existed when it was launched. If
                // key, markdown or language change mid-flight, the result lands in discarded
                // holders and never shows for the new item.
                translation.value = translator.translate(key, markdown, language)
                // Every fresh translation opens on the translated view, even if the previous one
                // was toggled to the original.
                showOriginal.value = false
            } catch (cancelled: CancellationException) {
                // Rethrow cancellation, which happens when the composition leaves and its scope is
                // cancelled, so it propagates instead of being shown as a translation error.
                throw cancelled
            } catch (e: Exception) {
                error.value = e.toUiText()
            } finally {
                // Runs on success, failure and cancellation alike, so the progress row can never
                // stick.
                running.value = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                // Running is checked before translation so the progress row wins while a request
                // is in flight.
                running.value -> {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        AiAssistStrings.translating(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                translation.value == null -> {
                    TextButton(onClick = {
                        // A cached translation needs no consent: show it and skip the gate.
                        val cached = translator.cached(key, markdown, language)
                        if (cached != null) {
                            // A cache hit sets the translation directly and never calls start(),
                            // so running stays false and no coroutine is launched.
                            translation.value = cached
                        } else {
                            // The preview lambda produces what the consent dialog shows. start()
                            // runs only when the gate invokes its second callback.
                            gate.request(
                                { translator.preview(markdown) },
                                { start() },
                            )
                        }
                    }) { Text(AiAssistStrings.translate()) }
                }
                else -> {
                    AssistChip(
                        onClick = {},
                        label = { Text(AiAssistStrings.translatedTo(LocalLanguage.current.nativeName)) },
                        leadingIcon = {
                            Icon(
                                Icons.Outlined.Translate,
                                contentDescription = null,
                                modifier = Modifier.size(AssistChipDefaults.IconSize),
                            )
                        },
                    )
                    TextButton(onClick = { showOriginal.value = !showOriginal.value }) {
                        Text(
                            if (showOriginal.value) AiAssistStrings.showTranslation()
                            else AiAssistStrings.showOriginal(),
                        )
                    }
                }
            }
        }

        error.value?.let { err ->
            Text(
                err.text(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val current = translation.value
        // The partial hint is shown only while the translated text is visible, not when the
        // original is being shown.
        if (current != null && !showOriginal.value && current.partial) {
            Text(
                AiAssistStrings.partialTranslation(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (current != null && !showOriginal.value) {
            // Links and images in the translation are limited to the allowlist built from the source.
            val presets = remember(markdown) { AiMarkdown.allowlistFor(markdown) }
            MarkdownView(
                current.markdown,
                images,
                modifier,
                style,
                presets.links,
                presets.images,
            )
        } else {
            MarkdownView(markdown, images, modifier, style)
        }
    }

    // Placed outside the Column so the consent dialog is composed whichever row branch is active.
    gate.Dialog()
}
