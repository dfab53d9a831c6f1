package com.allavel.launcher.features.cloud.ui

import androidx.compose.foundation.Canvas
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
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.cloud.CloudUiStrings
import com.allavel.launcher.features.hosting.cloud.CloudErrorBanner
import com.allavel.launcher.features.hosting.cloud.rememberRetryBackoff
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.*
import com.allavel.launcher.ui.theme.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Délai après la dernière frappe avant de lancer la recherche. */
const val SEARCH_DEBOUNCE_MS = 300L

/**
 * (Re)charge un lot de [Loader] en parallèle : chaque fiche est lancée dans son propre
 * `launch`, et l'appel rend la main quand toutes ont terminé.
 */
suspend fun loadTogether(
    vararg loaders: Loader<*>,
    again: Boolean = true,
) = coroutineScope {
    // coroutineScope returns only after every child finishes. An exception escaping one loadOne
    // cancels the others and is rethrown here.
    for (loader in loaders) launch(block = loadTogetherAction(again, loader))
}

/** Exécute [block] en capturant l'échec (on exclut [CancellationException] pour ne jamais
 *  avaler une annulation de coroutine). */
suspend fun <T> attempt(block: suspend () -> T): Attempt<T> =
    try {
        Attempt.Ok(block())
    } catch (c: CancellationException) {
        // Cancellation must propagate. Wrapping it in Failed would leave a cancelled coroutine
        // running as if it had failed normally.
        throw c
    } catch (e: Throwable) {
        Attempt.Failed(e)
    }

/** Convertit un [Attempt] en [ActionResult] : en cas de succès, [message] calcule la
 *  confirmation (éventuellement null) depuis la valeur ; en cas d'échec, l'erreur est gardée. */
fun <T> Attempt<T>.toAction(message: (T) -> UiText?): ActionResult =
    when (this) {
        is Attempt.Ok -> ActionResult.Done(message(value))
        is Attempt.Failed -> ActionResult.Error(error)
    }

/**
 * Exécute une mutation API en capturant l'échec. En cas de succès, [message] (déjà
 * traduit, optionnel) sert de confirmation ; en cas d'échec, l'erreur est renvoyée.
 */
suspend fun action(message: UiText? = null, block: suspend () -> Unit): ActionResult =
    attempt(block).toAction { message }

/**
 * Comme [action] mais avec le **message retourné par l'API** : le corps de succès fait
 * foi s'il n'est pas blanc ; sinon le [fallback] traduit. Une erreur garde la priorité.
 */
suspend fun actionWithApiMessage(fallback: UiText? = null, block: suspend () -> String?): ActionResult =
    attempt(block).toAction { if (it.isNullOrBlank()) fallback else UiText.Raw(it) }

/**
 * Rafraîchissement périodique d'un écran hôte. Rejoue [refresh], puis s'endort
 * [intervalMs] (lu à chaque tour) et attend ensuite que la fenêtre ait le focus ([active]).
 */
suspend fun autoRefresh(
    active: StateFlow<Boolean>,
    intervalMs: () -> Long,
    refresh: suspend () -> Unit,
) {
    // This loop only ends by cancellation. The refresh comes first, so the screen loads at once.
    // While the window is unfocused, no refresh runs. Once focus returns after the delay has
    // elapsed, the next refresh runs right away.
    while (true) {
        refresh()
        // intervalMs is read on every pass, so a changed interval applies from the next wait.
        delay(intervalMs())
        // Attend que la fenêtre repasse au premier plan.
        active.first { it }
    }
}

/** État « la fenêtre a le focus », observable en `StateFlow` et mis à jour depuis un
 *  `SideEffect`. */
@Composable
fun rememberWindowActive(): StateFlow<Boolean> {
    val focused = LocalWindowInfo.current.isWindowFocused
    // The flow is created once, seeded with the focus at first composition. Later changes arrive
    // only through the SideEffect.
    val active = remember { MutableStateFlow(focused) }
    // Met l'état à jour après la composition (pas d'écriture d'état pendant la composition).
    val update = remember(active, focused) { { active.value = focused } }
    // SideEffect runs after each successful composition, so the flow is never written while
    // composition is in progress.
    SideEffect(update)
    return active
}

/** Câble [autoRefresh] au cycle de vie de l'écran : boucle lancée à l'entrée en
 *  composition, relancée quand [key] change et annulée à la sortie. Les dernières
 *  valeurs de [intervalMs] et [refresh] sont toujours utilisées. */
@Composable
fun AutoRefresh(
    key: Any?,
    intervalMs: () -> Long,
    refresh: suspend () -> Unit,
) {
    val active = rememberWindowActive()
    // rememberUpdatedState lets the running loop call the newest lambdas. Changing them does not
    // restart the effect; only key does.
    val interval by rememberUpdatedState(intervalMs)
    val block by rememberUpdatedState(refresh)
    // A key change cancels the current loop and starts a new one, which refreshes immediately.
    LaunchedEffect(key) { autoRefresh(active, { interval() }, { block() }) }
}

/** Lance une mutation dans la portée de l'écran et passe son résultat à [showResult].
 *  [block] construit son [ActionResult] via [attempt]/[action]. */
@Composable
fun rememberActionRunner(notifier: Notifier): (suspend () -> ActionResult) -> Unit {
    val scope = rememberCoroutineScope()
    // Keyed on scope and notifier, so callers get the same function across recompositions. The
    // coroutine dies with the screen's scope.
    return remember<(suspend () -> ActionResult) -> Unit>(scope, notifier) {
        { block -> scope.launch { showResult(notifier, block()) } }
    }
}

/** Formate une date ISO-8601 d'API selon la langue active. */
@Composable
fun formatDate(iso: String): String =
    Formatters.dateTime(iso, LocalLanguage.current)

@Composable
fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Rendu standard d'un [Load] : barre de progression (chargement), bandeau d'erreur
 *  avec réessai (backoff [rememberRetryBackoff]), ou contenu (données prêtes). */
@Composable
fun <T> LoadView(load: Load<T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    when (load) {
        Load.Loading -> LinearProgressIndicator(
            Modifier.fillMaxWidth(),
            color = MaterialTheme.extended.accent,
        )
        is Load.Failed -> CloudErrorBanner(load.error, rememberRetryBackoff(), onRetry)
        is Load.Ready -> content(load.value)
    }
}

/**
 * Mini-graphique de ligne normalisé sur l'échelle [0..max] (à défaut, le maximum des
 * valeurs). Un quadrillage à 50 % et 100 % ; le libellé [description] porte l'a11y.
 */
@Composable
fun MetricChart(
    values: List<Double>,
    capacity: Int,
    description: String,
    modifier: Modifier = Modifier,
    max: Double? = null,
    color: Color = MaterialTheme.extended.accent,
) {
    val grid = MaterialTheme.colorScheme.outlineVariant
    Canvas(
        modifier.semantics { contentDescription = description },
    ) {
        // Quadrillage à 50 % et 100 %.
        val w = size.width
        val h = size.height
        for (frac in listOf(0.5f, 1f)) {
            // frac 1 gives y = 0, the top edge, which is the ceiling.
            val y = h - frac * h
            drawLine(grid, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
        }
        // One point cannot make a line. The grid is still drawn, so an empty chart keeps its
        // frame.
        if (values.size < 2) return@Canvas
        // values.max() throws on an empty list, so the size check above must stay before this line
        // whenever max is null.
        val top = max ?: values.max()
        // A top of zero or below would divide by zero or flip the curve, so 1.0 is used instead.
        // All-zero samples then draw along the bottom edge.
        val ceiling = if (top > 0) top else 1.0
        // Les échantillons (ancien → récent) sont placés contre le bord droit, espacés
        // d'un pas constant : une courbe pas encore pleine « colle à droite » au lieu de
        // s'étirer.
        val step = w / (capacity - 1).coerceAtLeast(1)
        // Samples sit against the right edge. With capacity 5 and w = 400, step is 100; three
        // values give offset 200, so x = 200, 300, 400. Offset stops at 0 once the list is as long
        // as capacity.
        val offset = (capacity - values.size).coerceAtLeast(0) * step
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = offset + i * step
            // Values are clamped to [0, ceiling], and y is inverted because canvas y grows
            // downward. With ceiling 200, h = 100 and v = 50, y = 75.
            val y = h - (v.coerceIn(0.0, ceiling) / ceiling * h).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 3f))
    }
}

/** Ligne « libellé → valeur » avec bouton « Copier » (presse-papiers). [secret] : la
 *  valeur est alors révélable via un œil (masquée par défaut, •••) et le presse-papiers
 *  copie la vraie valeur. */
@Composable
fun CopyRow(label: String, value: String, onCopied: () -> Unit, secret: Boolean = false) {
    // Un secret démarre masqué ; une valeur ordinaire, toujours visible.
    var reveal by remember { mutableStateOf(!secret) }
    // reveal is remembered without a key, so it keeps its state if value changes while this row
    // stays in composition.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            SelectionContainer {
                // The mask is always 12 dots, whatever the value's length, so the length is not
                // shown.
                Text(
                    if (reveal) value else "•".repeat(12),
                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (secret) {
            TooltipIconButton(
                if (reveal) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                if (reveal) CloudUiStrings.hide() else CloudUiStrings.show(),
                onClick = { reveal = !reveal },
            )
        }
        // This copies the real value even while it is masked.
        TooltipIconButton(
            Icons.Outlined.ContentCopy,
            CloudUiStrings.copy(),
            onClick = {
                DesktopIntegration.copyToClipboard(value)
                onCopied()
            },
        )
    }
}

/**
 * Modale d'affichage **unique** d'un secret : un avertissement « affiché une seule fois »,
 * le secret sélectionnable en monospace, une action Copier qui copie sans fermer et une
 * seule action de fermeture. Un clic hors de la modale ne la ferme pas.
 */
@Composable
fun SecretOnceDialog(title: String, secret: String, onDismiss: () -> Unit) {
    var copied by remember { mutableStateOf(false) }
    // The empty onDismissRequest ignores outside clicks and the dismiss key. The button is the
    // only way out.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            // Copier ne ferme pas la modale.
            Button(
                onClick = { DesktopIntegration.copyToClipboard(secret); copied = true },
                colors = accentButtonColors(),
            ) {
                Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // Once copied, the label stays on "copied" for the rest of the dialog's life.
                Text(if (copied) CloudUiStrings.copied() else CloudUiStrings.copy())
            }
        },
        dismissButton = {
            // Unique action de fermeture.
            TextButton(onClick = onDismiss) { Text("J'ai noté") }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Avertissement au-dessus du secret.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.WarningAmber,
                        null,
                        tint = MaterialTheme.extended.warning,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(CloudUiStrings.shownOnce(), style = MaterialTheme.typography.bodyMedium)
                }
                Surface(
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    SelectionContainer {
                        Text(
                            secret,
                            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
            }
        },
    )
}

/** Mappe le résultat d'une action vers le bon toast : succès (avec message éventuel)
 *  ou erreur. */
@JvmName("showResultOn")
fun Notifier.showResult(result: ActionResult) = showResult(this, result)

fun showResult(notifier: Notifier, result: ActionResult) {
    // A Done with a null message shows no toast at all.
    when (result) {
        is ActionResult.Done -> result.message?.let { notifier.info(it) }
        is ActionResult.Error -> notifier.error(result.error.toUiText())
    }
}

@Composable
fun InlineError(error: Throwable, modifier: Modifier = Modifier) {
    Text(
        error.toUiText().text(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = modifier,
    )
}

/** Dialogue de confirmation destructive : l'utilisateur doit taper [expected] pour
 *  activer le bouton de confirmation. */
@Composable
fun TypeToConfirmDialog(
    title: String,
    body: String,
    expected: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    var typed by remember { mutableStateOf("") }
    // typed starts empty each time the dialog enters composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(body)
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = { Text(CloudUiStrings.typeToConfirm(expected)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(); onDismiss() },
                enabled = typed.trim() == expected,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
