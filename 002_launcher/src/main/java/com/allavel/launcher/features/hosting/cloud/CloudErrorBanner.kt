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

/** État de retry conservé le temps de la composition de l'écran appelant. */
@Composable
fun rememberRetryBackoff(): RetryBackoff = remember { RetryBackoff() }

/**
 * Bandeau d'erreur Cloud réutilisable. Affiche une phrase localisée (via `toUiText()` ou
 * `uiText`) et, pour une [CloudUnavailableException], un compte à rebours avant de pouvoir
 * réessayer + un bouton "Détails" qui déplie le code/statut techniques (sélectionnables).
 *
 * Pour toutes les autres erreurs : un [ErrorBanner] simple, avec le bouton de relance s'il
 * y en a un, sans compte à rebours ni détails.
 *
 * @param error L'erreur à afficher.
 * @param backoff L'état de retry géré par l'écran appelant (voir [rememberRetryBackoff]).
 *   Le bouton de relance reste désactivé tant que [RetryBackoff.notBefore] n'est pas atteint ;
 *   chaque relance appelle [RetryBackoff.retried] avant l'action. `null` : aucun délai.
 * @param onRetry Action de relance, affichée en bouton "Réessayer (Ns)" tant que le délai
 *   n'est pas encore écoulé. `null` masque le bouton.
 * @param wrap Enveloppe le texte de l'erreur juste avant l'affichage. Ne s'applique qu'au
 *   bandeau des erreurs hors panne Cloud.
 */
@Composable
fun CloudErrorBanner(
    error: Throwable,
    backoff: RetryBackoff? = null,
    onRetry: (() -> Unit)? = null,
    wrap: @Composable (String) -> String = { it },
) {
    // Chaque déclenchement manuel d'un nouvel essai avance le backoff d'un cran avant de relancer.
    val onRetryClick = onRetry?.let { r -> remember(backoff, r) { { backoff?.retried(); r() } } }
    if (error !is CloudUnavailableException) {
        // Hors panne Cloud : pas de compte à rebours, juste le bouton (si présent) qui rejoue
        // l'opération en cours.
        ErrorBanner(text = wrap(text(error.toUiText())), onRetry = onRetryClick)
        return
    }

    // The details start collapsed. This state only exists for Cloud outages, so it starts fresh
    // whenever the banner switches into that branch.
    var showDetails by remember { mutableStateOf(false) }
    // Kept as state so that each tick recomposes and recomputes remainingSec.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Rounds up so a partial second still counts: 1500 ms left gives (1500 + 999) / 1000 = 2 s,
    // and 1 ms left gives 1 s. A past deadline goes negative and is clamped to 0. Without a
    // backoff this is always 0, so the button stays enabled.
    val remainingSec = backoff?.let { ((it.notBefore - now + 999L) / 1000L).toInt().coerceAtLeast(0) } ?: 0
    // Relancé à chaque nouvelle fenêtre de backoff : rafraîchit `now` tant qu'elle court.
    LaunchedEffect(backoff?.notBefore) {
        while (backoff != null && System.currentTimeMillis() < backoff.notBefore) {
            now = System.currentTimeMillis()
            // A 250 ms tick keeps the seconds label within a quarter second of the real countdown.
            delay(250)
        }
        // Final refresh once the deadline has passed. The loop can stop up to 250 ms early, which
        // would leave "now" just before notBefore and keep 1 s showing with the button disabled.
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
                // The icon is decorative; the text beside it carries the message.
                Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    text = text(error.uiText),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (onRetryClick != null) {
                    // The same click handler as the other branch, so each accepted retry advances
                    // the backoff before running the action.
                    TextButton(onClick = onRetryClick, enabled = remainingSec == 0) {
                        Text(
                            text = if (remainingSec > 0) CloudErrorStrings.retryIn(remainingSec) else CommonStrings.retry(),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
            }
            // The details toggle is always shown, even when no retry action is given.
            TextButton(onClick = { showDetails = !showDetails }) {
                Icon(
                    imageVector = if (showDetails) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (showDetails) CloudErrorStrings.hideDetails() else CloudErrorStrings.details(),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            if (showDetails) {
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A blank detail shows "-" so the line stays visible and selectable.
                        Text(
                            text = error.detail.ifBlank { "-" },
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                        // A missing code or status also shows "-" instead of disappearing.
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
