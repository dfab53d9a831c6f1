/*
 * Shows a cloud error banner. Errors that are not CloudUnavailableException go to the generic
 * ErrorBanner, with the wrapped friendly text. Cloud errors get their own surface: a friendly
 * message, an optional retry button that a RetryBackoff countdown can block, and a collapsible
 * panel of raw detail, code and HTTP status. A local clock value drives the countdown, and a
 * LaunchedEffect refreshes that clock every 250 ms until backoff.notBefore passes.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ErrorBanner

import kotlinx.coroutines.delay

/**
 * Keeps one RetryBackoff across recompositions of the caller, so its retry window survives
 * redraws; a fresh one is made only when the caller re-enters composition.
 */
@Composable
fun rememberRetryBackoff(): RetryBackoff = remember { RetryBackoff() }

/**
 * Error de la nube: mensaje AMIGABLE + botón «Reintentar» + desglose «Detalles» (colapsable)
 * para ver el error crudo (mensaje del servidor, código, HTTP). Errores que no son de
 * la nube delegan en el [com.allavel.launcher.ui.components.ErrorBanner] genérico.
 *
 * - [backoff]: si no es nulo, desactiva el botón hasta que pasa la ventana de reintento.
 * - [wrap]: envoltorio opcional (p. ej. añadir un prefijo) sobre el mensaje amigable;
 *   los detalles siguen mostrando el error crudo.
 */
@Composable
fun CloudErrorBanner(
    error: Throwable,
    backoff: RetryBackoff? = null,
    onRetry: (() -> Unit)? = null,
    wrap: @Composable (String) -> String = { it },
) {
    // Wraps onRetry so that every click calls backoff?.retried() before the caller's action. The
    // lambda is remembered per backoff and callback, so the onClick passed down stays the same
    // object between recompositions. A null onRetry leaves retry null.
    val retry = onRetry?.let { r -> remember(backoff, r) { { backoff?.retried(); r() } } }
    // Past this check, error is smart-cast to CloudUnavailableException, which gives access to
    // uiText, detail, code and status below.
    if (error !is CloudUnavailableException) {
        ErrorBanner(
            message = wrap(error.toUiText().text()),
            onRetry = retry,
        )
        return
    }
    // Expanded state of the details panel starts collapsed. It is not keyed on error, so it stays
    // as set when a different error is passed in.
    var open by remember { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Seconds left, rounded up. With 1500 ms left, (1500+999)/1000 gives 2, and with 1 ms left it
    // gives 1. With -500 ms it gives 0. With -2000 ms it gives -1, which is coerced to 0. Without
    // a backoff it is 0.
    val wait = backoff?.let { ((it.notBefore - now + 999) / 1000).toInt().coerceAtLeast(0) } ?: 0
    // Un LaunchedEffect re-muestrea el reloj mientras dura la ventana de reintento para que el
    // contador baje y el botón se reactive solo al expirar, sin pulsar nada ni reabrir la pantalla.
    LaunchedEffect(backoff?.notBefore) {
        // The loop does not run when there is no backoff or the window has already passed. A new
        // notBefore cancels and restarts the effect.
        while (backoff != null && System.currentTimeMillis() < backoff.notBefore) {
            now = System.currentTimeMillis()
            delay(250)
        }
        // A final sample after the loop puts now at or past notBefore, so wait becomes 0 and the
        // button is enabled.
        now = System.currentTimeMillis()
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    text = error.uiText.text(),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                if (retry != null) {
                    // The button stays disabled while wait is positive, and its label counts down
                    // in whole seconds.
                    TextButton(onClick = retry, enabled = wait == 0) {
                        Text(
                            if (wait > 0) CloudErrorStrings.retryIn(wait) else CommonStrings.retry(),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            }
            // Toggles the raw details panel; the icon and label follow open.
            TextButton(onClick = { open = !open }) {
                Icon(
                    imageVector = if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (open) CloudErrorStrings.hideDetails() else CloudErrorStrings.details(),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            if (open) {
                // SelectionContainer lets the raw error text be selected and copied.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A blank detail is shown as "-" instead of an empty line.
                        Text(
                            text = error.detail.ifBlank { "-" },
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                        // A missing code or status is shown as "-".
                        Text(
                            text = CloudErrorStrings.detailLine(error.code ?: "-", error.status?.toString() ?: "-"),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
