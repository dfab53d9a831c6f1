/*
 * Lists the instance's config files as radio choices, loads the chosen file's text on the IO
 * dispatcher, and sends it to the explainer only from inside the consent gate's callback. State is
 * scoped in layers: the file list and the selection are keyed by the instance id, while the asking
 * flag, the explanation and the error are keyed by the selected path, so picking another file
 * starts them fresh. The flow is: list loads, user selects, content loads, the button passes
 * through the gate, a coroutine stores the answer, and the button disappears.
 */
package com.allavel.launcher.features.aiassist.config

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.features.aiassist.AiOutputNotes
import com.allavel.launcher.features.aiassist.AiCard
import com.allavel.launcher.features.aiassist.AiPage
import com.allavel.launcher.features.aiassist.AiProgress
import com.allavel.launcher.features.aiassist.AiPurpose
import com.allavel.launcher.features.aiassist.AskEnzicaButton
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.aiassist.aiAssist
import com.allavel.launcher.features.aiassist.rememberAiConsentGate
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pick one file of the instance's config folder, see what would be sent (the start of the file,
 * secret-looking values hidden) and ask Enzica to explain it. Nothing is changed on disk.
 */
@Composable
fun ConfigExplainScreen(context: FeatureContext, instance: Instance) {
    val services = context.services
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Keyed by the services object, so the explainer is rebuilt only when the services change, not
    // on every recomposition.
    val explainer = remember(services) { ConfigExplainer(services.aiAssist) }
    val gate = rememberAiConsentGate(services.aiAssist, AiPurpose.CONFIG)
    // Used only to turn listed paths into display names; the list itself comes from the game
    // directory, and the value is recomputed when the instance id changes.
    val configDir = remember(instance.id) { services.instances.gameDir(instance.id).resolve("config") }

    // Null means still loading; otherwise the Result holds the list or the failure. The instance
    // id key restarts the load when another instance is shown.
    val files by produceState<Result<List<Path>>?>(null, instance.id) {
        value = runCatching { withContext(Dispatchers.IO) { ConfigFiles.list(services.instances.gameDir(instance.id)) } }
    }
    // Keyed by the instance id, so switching instance clears the selection.
    var selected by remember(instance.id) { mutableStateOf<Path?>(null) }
    // The explanation and its error belong to the selected file.
    var asking by remember(selected) { mutableStateOf(false) }
    var explanation by remember(selected) { mutableStateOf<ConfigExplainer.Explanation?>(null) }
    var error by remember(selected) { mutableStateOf<UiText?>(null) }

    AiPage(context, EnzicaStrings.cfgTitle(), instance.name) {
        Text(EnzicaStrings.cfgIntro(), style = MaterialTheme.typography.bodyMedium)
        // A null result shows progress and a failure shows a banner; both return from the page
        // content, so nothing below them is composed.
        val list = when (val r = files) {
            null -> { AiProgress(AiAssistStrings.loadingDetails()); return@AiPage }
            else -> r.getOrElse { ErrorBanner(message = it.toUiText().text()); return@AiPage }
        }
        // An empty list ends the page with a short message, before any radio rows or file content.
        if (list.isEmpty()) {
            Text(EnzicaStrings.cfgNone(), style = MaterialTheme.typography.bodyMedium)
            return@AiPage
        }
        AiCard {
            list.forEach { file ->
                val name = configDir.relativize(file).toString().replace('\\', '/')
                RadioRow(selected = file == selected, label = name, onClick = { selected = file })
            }
        }
        // With nothing picked, the page stops after the radio list.
        val file = selected ?: return@AiPage
        val name = configDir.relativize(file).toString().replace('\\', '/')
        // Keyed by the file, so changing the selection reloads its text; null again means loading.
        val content by produceState<Result<String>?>(null, file) {
            value = runCatching { withContext(Dispatchers.IO) { ConfigFiles.read(file) } }
        }
        val text = when (val r = content) {
            null -> { AiProgress(AiAssistStrings.loadingDetails()); return@AiPage }
            else -> r.getOrElse { ErrorBanner(message = it.toUiText().text()); return@AiPage }
        }
        AiCard {
            Text(EnzicaStrings.cfgShown(name), style = MaterialTheme.typography.titleSmall)
            SelectionContainer {
                // The 40-line cap limits only the display; the full text is what goes into the
                // payload and the explain call.
                Text(text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), maxLines = 40)
            }
        }
        explanation?.let { e ->
            AiCard {
                Text(e.summary, style = MaterialTheme.typography.bodyMedium)
                e.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                AiOutputNotes()
            }
        }
        // The progress row and the error banner sit between the answer card and the button, so
        // both show while the button is still there.
        if (asking) AiProgress(AiAssistStrings.asking())
        error?.let { ErrorBanner(message = it.text()) }
        // Once an explanation arrives the button is hidden; it returns only when another file is
        // selected, since that resets the explanation.
        if (explanation == null) {
            AskEnzicaButton(EnzicaStrings.cfgExplain(), enabled = !asking) {
                // The payload is built only when the gate needs to show it.
                gate.request({ ConfigExplainer.payload(name, text) }) {
                    // These are set inside the gate callback, so declining consent leaves the
                    // flags untouched.
                    asking = true
                    error = null
                    // The coroutine writes into the state objects of the selection it started
                    // with, so a late answer is not stored under a different file.
                    scope.launch {
                        try {
                            explanation = explainer.explain(name, text, language)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.toUiText()
                        } finally {
                            // Runs after success, failure and cancellation alike, so the button is
                            // re-enabled in every case.
                            asking = false
                        }
                    }
                }
            }
        }
    }
    // Placed after the page content, so the consent dialog is still composed when the content
    // returned early.
    gate.Dialog()
}
