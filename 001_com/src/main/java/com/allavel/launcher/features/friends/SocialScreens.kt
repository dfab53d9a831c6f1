package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.localLanguage
import com.allavel.launcher.ui.shell.FeatureContext
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** "Now playing" pour chaque ami, avec la planification d'une session commune. */
@Composable
internal fun SessionsCard(
    context: FeatureContext,
    overview: FriendsOverview,
    modifier: Modifier = Modifier
) {
    val services = context.services
    // Keyed on services so the same instance and its state survive recomposition.
    val sessions = remember(services) { PlaySessionService.of(services) }
    val ui by sessions.state.collectAsState()
    val settings by services.settings.state.collectAsState()
    val language = localLanguage.current
    var scheduling by remember { mutableStateOf(false) }
    // Read once per recomposition and shared by every row, so the times shown only move when the
    // card recomposes.
    val now = System.currentTimeMillis()
    val join = remember(services) { FriendJoinService.of(services) }
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringFor(language, Key.PlayingTogether),
                style = MaterialTheme.typography.titleMedium
            )
            // Proposer une session commune, même sans session en cours.
            if (overview.client != null) {
                // Scheduling needs a client, so the button is hidden otherwise.
                TextButton(onClick = { scheduling = true }) {
                    Icon(Icons.Filled.Event, null)
                    Text("  ${stringFor(language, Key.ScheduleSession)}")
                }
            }
            val message =
                ui.message
            if (message != null) {
                Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            val activities = ui.activities
            when {
                // Null activities means no data yet; the service message, if any, replaces the
                // not-signed-in text.
                activities == null -> Text(ui.message
                        ?: stringFor(
                            language,
                            Key.FriendsNotSignedIn
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )


                activities.isEmpty() -> Text(stringFor(language, Key.NobodyPlaying),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
else -> activities.forEach { SessionRow(it, now, language, services, overview, sessions, join, settings) }
            }
        }
    }
    if (scheduling) {
        ScheduleDialog(context, overview, onDismiss = { scheduling = false })
    }
}

/**
 * Date + heure (locales) transformées en instant, ou null si mal formées
 * ou hors de la plage autorisée.
 * On exige une date et une heure explicites.
 */
fun scheduleInstant(
    date: String,
    time: String,
    zone: ZoneId = ZoneId.systemDefault(),
    now: Instant = Instant.now()
): Instant? {
    // Only ISO forms parse, with surrounding spaces trimmed; any parse failure returns null
    // instead of throwing.
    val d = runCatching { LocalDate.parse(date.trim()) }.getOrNull() ?: return null
    val t = runCatching { LocalTime.parse(time.trim()) }.getOrNull() ?: return null
    // A local time inside a daylight-saving gap is pushed later by the gap length, and one in an
    // overlap takes the earlier offset, so the result is never null here.
    val instant = d.atTime(t).atZone(zone).toInstant()
    // Pas dans le passé (1 min de tolérance), pas trop loin (60 jours).
    if (!instant.isAfter(now.minusSeconds(60))) return null
    // The upper bound is exclusive: 60 × 24 × 3600 = 5,184,000 seconds, so an instant exactly 60
    // days ahead is rejected.
    if (!instant.isBefore(now.plusSeconds(60L * 24 * 3600))) return null
    return instant
}
