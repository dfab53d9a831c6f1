package com.allavel.launcher.features.aiassist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.crash.CrashFixer
import com.allavel.launcher.features.aiassist.pack.AiPackBuilder
import com.allavel.launcher.features.aiassist.translate.PageTranslator
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.accentButtonColors

/** Resolves (lazily creating) the [CrashFixer] from the service graph. */
val AppServices.crashFixer: CrashFixer
    get() = feature(CrashFixer::class) { CrashFixer(aiAssist, content, modrinth) }

/** Resolves (lazily creating) the [PageTranslator] from the service graph. */
val AppServices.pageTranslator: PageTranslator
    get() = feature(PageTranslator::class) { PageTranslator(aiAssist) }

/** Resolves (lazily creating) the [AiPackBuilder] from the service graph. */
val AppServices.aiPackBuilder: AiPackBuilder
    get() = feature(AiPackBuilder::class) { AiPackBuilder(aiAssist, modrinth, content) }

/**
 * The "what you're about to send" safeguard. Shows the payload (up to its first 40,000 characters)
 * that is about to be sent for [purpose].
 *
 * [onConfirm] fires on "Send" after consent for [purpose] is remembered. "Cancel"/dismiss only calls [onDismiss].
 */
@Composable
fun AiConsentDialog(
    ai: AiAssist,
    purpose: AiPurpose,
    payload: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press or an outside tap reaches onDismiss only, so consent is never recorded on those
    // paths.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = remember(ai, purpose, onConfirm) {
                    {
                        // Consent is stored before onConfirm runs, so it is already remembered
                        // when the callback starts, and an exception thrown by onConfirm does not
                        // undo it.
                        ai.rememberConsent(purpose)
                        onConfirm()
                    }
                },
                colors = accentButtonColors(),
            ) { Text(AiAssistStrings.consentSend()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AiAssistStrings.consentCancel()) } },
        title = { Text(AiAssistStrings.consentTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 640.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = AiAssistStrings.consentBody(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                ) {
                    // The 320.dp height cap comes before verticalScroll, so long payloads scroll
                    // inside the dialog instead of stretching it, and the padding sits inside the
                    // scrolled area; selection lets the user copy what will be sent.
                    SelectionContainer(
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(10.dp),
                    ) {
                        // Only the displayed text is cut: a 100,000-character payload shows its
                        // first 40,000 characters with no marker, while payload itself is
                        // unchanged.
                        Text(
                            text = payload.take(40_000),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Convenience for screens: remembers an [AiConsentGate] for [ai] and [purpose].
 */
@Composable
fun rememberAiConsentGate(ai: AiAssist, purpose: AiPurpose): AiConsentGate {
    // Keyed on ai and purpose, so recomposition reuses one gate and a new one is built only when
    // either changes.
    return remember(ai, purpose) { AiConsentGate(ai, purpose) }
}
