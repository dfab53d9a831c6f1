/*
 * Wires three AI features into AppServices and provides the consent dialog that comes before
 * sending data to the AI service. Each extension property passes AppServices.feature a class key
 * and a factory that builds the feature from the shared aiAssist service, and for two of them also
 * from content and modrinth. The dialog shows the payload for review. Confirming calls
 * ai.rememberConsent(purpose) before onConfirm, while Cancel, back presses or taps outside only
 * call onDismiss. rememberAiConsentGate keeps one AiConsentGate for each ai and purpose pair
 * across recompositions.
 */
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

/**
 * The class literal is the key given to feature, and the lambda builds a CrashFixer from three
 * AppServices members in the order aiAssist, content, modrinth.
 */
val AppServices.crashFixer: CrashFixer
    get() = feature(CrashFixer::class) { CrashFixer(aiAssist, content, modrinth) }

val AppServices.pageTranslator: PageTranslator
    get() = feature(PageTranslator::class) { PageTranslator(aiAssist) }

val AppServices.aiPackBuilder: AiPackBuilder
    get() = feature(AiPackBuilder::class) { AiPackBuilder(aiAssist, modrinth, content) }

// The consent prompt. Gate every AI call the user triggers behind [AiConsentGate]; this shows
// exactly what will be sent, and confirming remembers consent for the purpose.

@Composable
fun AiConsentDialog(
    ai: AiAssist,
    purpose: AiPurpose,
    payload: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest reuses onDismiss, so a back press or a tap outside behaves like Cancel and
    // records no consent.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AiAssistStrings.consentTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 640.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(AiAssistStrings.consentBody(), style = MaterialTheme.typography.bodyMedium)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                ) {
                    // The height is capped at 320dp and the content scrolls, so a long payload
                    // does not stretch the dialog. Because padding comes after verticalScroll, it
                    // is applied inside the scrolled area. The selection container lets the user
                    // copy the text.
                    SelectionContainer(
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(10.dp),
                    ) {
                        // Only the first 40,000 characters are rendered, so a 50,000-character
                        // payload shows 40,000 here. The small monospace font keeps the column
                        // alignment of structured text.
                        Text(
                            payload.take(40_000),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 14.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { ai.rememberConsent(purpose); onConfirm() },
                colors = accentButtonColors(),
            ) { Text(AiAssistStrings.send()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AiAssistStrings.cancel()) } },
    )
}

/** Convenience: a remembered gate for a purpose. */
@Composable
fun rememberAiConsentGate(ai: AiAssist, purpose: AiPurpose): AiConsentGate =
    remember(ai, purpose) { AiConsentGate(ai, purpose) }
