/*
 * Renders the social cards of the Friends section in Compose: upcoming play sessions with RSVP,
 * join and cancel controls, plus a dialog to schedule new ones; the party card with invites,
 * members and leader controls; and the profile showcase with its privacy switches and
 * favourite-instance picker. Each card collects StateFlow state from a service object remembered
 * per services (PlaySessionService, PartyService, FriendsService) and from the launcher settings,
 * and turns clicks into service calls or settings updates. Operations in flight appear as string
 * keys in a service's busy set, and buttons are disabled while their own key is present. Dialog
 * form state lives in remembered MutableState holders owned by the dialog and passed down to the
 * helpers that read and change it.
 */
package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Star
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.servers.ui.StatusDot
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesFile
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.SettingSwitch
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
    // LocalDate.parse and LocalTime.parse use the ISO formats, so the date must read like
    // yyyy-MM-dd and the time like HH:mm or HH:mm:ss. Surrounding spaces are trimmed first, and
    // any parse failure is caught and returned as null rather than thrown.
    val d = runCatching { LocalDate.parse(date.trim()) }.getOrNull() ?: return null
    val t = runCatching { LocalTime.parse(time.trim()) }.getOrNull() ?: return null
    // The date and time are read as local to the given zone. For a local time inside a
    // daylight-saving gap, java.time moves it forward by the length of the gap instead of failing.
    val instant = d.atTime(t).atZone(zone).toInstant()
    // Pas dans le passé (1 min de tolérance), pas trop loin (60 jours).
    if (!instant.isAfter(now.minusSeconds(60))) return null
    // Both bounds are strict. A start 59 seconds ago passes, and one exactly 60 seconds ago is
    // rejected. The upper bound is 60 × 86,400 = 5,184,000 seconds, so a start exactly 60 days
    // ahead is rejected and one a second earlier passes.
    if (!instant.isBefore(now.plusSeconds(60L * 24 * 3600))) return null
    return instant
}

/** A setting row with a label, an optional description and a switch. */
@Composable
private fun SwitchRow(label: String, description: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SettingSwitch(label, checked, onCheckedChange, description = description)

/** The current time in milliseconds, re-read every [periodMs]. */
@Composable
private fun rememberTicker(periodMs: Long): Long {
    // This is held in Compose state, so each write recomposes the caller. The initial value is
    // read once, when the composable enters the composition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on periodMs, so a new period cancels the running loop and starts a fresh one. The
    // endless loop stops only when the effect is cancelled, which happens when the caller leaves
    // the composition. The first update comes one full period after start.
    LaunchedEffect(periodMs) {
        while (true) {
            delay(periodMs)
            now = System.currentTimeMillis()
        }
    }
    return now
}

// Card listing the upcoming play sessions with their join, RSVP and cancel controls,
// followed by the reminder and update-before-start settings.
@Composable
fun SessionsCard(
    context: FeatureContext,
    overview: FriendsOverview,
    modifier: Modifier = Modifier,
) {
    val services = context.services
    val language = LocalLanguage.current
    // Re-reading the clock every 15 seconds lets the live state and the upcoming list change
    // without any new data from the service.
    val now = rememberTicker(15000L)
    // Keyed on services, so the same service handles survive recomposition and are rebuilt only
    // for a different services object.
    val sessions = remember(services) { PlaySessionService.of(services) }
    val join = remember(services) { FriendJoinService.of(services) }

    // Whether the scheduling dialog is open. The flag is local, so the dialog disappears if the
    // card leaves the composition.
    val scheduling = remember { mutableStateOf(false) }
    val ui = sessions.state.collectAsState()
    val settings by services.settings.state.collectAsState()

    Card(modifier = modifier.fillMaxWidth()) {
      Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Outlined.Event, null, Modifier.size(20.dp))
            Text(
                SocialStrings.sessionsTitle(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            // The dialog's confirm button needs at least one invited friend, so this button stays
            // disabled while the friend list is empty.
            FilledTonalButton(
                enabled = overview.friends.isNotEmpty(),
                onClick = { scheduling.value = true }
            ) { Text(SocialStrings.schedule()) }
        }
        Text(
            SocialStrings.sessionsHint(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Shows the service's last error, if any, in the current language above the list.
        ui.value.error?.let {
            Text(
                it.resolve(language),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // A null session list is treated as empty, so no rows are drawn while it is null. Because
        // of the null check below, the empty-list message is also hidden then. The message appears
        // only when a list exists and nothing in it counts as upcoming at the ticker's current
        // time.
        val upcoming = PlaySessionLogic.upcoming(ui.value.sessions ?: emptyList(), now)
        if (ui.value.sessions != null && upcoming.isEmpty()) {
            Text(
                SocialStrings.noSessions(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        for (session in upcoming) {
            // When the start time can't be read, 0 is used, and since any current time is at least
            // 0, such a session is treated as live. Otherwise a session turns live on the first
            // ticker update at or after its start, which can lag by up to about 15 seconds.
            val startMs = PlaySessionLogic.startMs(session) ?: 0L
            val live = now >= startMs
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            session.title,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Before the start, the row shows the formatted start time; from the start
                        // on, it shows the live label instead.
                        val whenText = if (live) {
                            SocialStrings.sessionLive()
                        } else {
                            FriendDates.messageTime(session.startsAt, language)
                        }
                        val who = if (session.isHost) {
                            SocialStrings.youHost()
                        } else {
                            SocialStrings.hostedBy(session.host.name)
                        }
                        // Instance, game label and server are joined with " · ", and null parts
                        // are dropped. A session with only a server gives just the server text.
                        val game = session.game?.let { FriendsLogic.gameLabel(it) }
                        val gameLine = listOfNotNull(session.instance, game, session.server)
                            .joinToString(" · ")
                        // Blank parts are dropped before joining. With no instance, game or
                        // server, the details read "<when> · <host>" with no trailing separator.
                        val details = listOf(whenText, who, gameLine)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                        Text(
                            details,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            SocialStrings.rsvpCounts(
                                session.counts.yes,
                                session.counts.maybe,
                                session.counts.pending
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    val target = PlaySessionLogic.target(session)
                    if (target != null && live && session.myRsvp != "no") {
                        AccentButton(
                            FriendsStrings.join(),
                            { join.pending.value = target },
                            icon = Icons.AutoMirrored.Outlined.Login
                        )
                    }
                }
                // The host only gets a cancel button, which is disabled while "cancel:<session
                // id>" is in the busy set.
                if (session.isHost) {
                    TextButton(
                        enabled = "cancel:${session.id}" !in ui.value.busy,
                        onClick = { sessions.cancel(session) }
                    ) { Text(SocialStrings.cancelSession()) }
                } else {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Three chips for the RSVP values "yes", "maybe" and "no"; the chip whose
                        // value equals myRsvp is selected. All three share the busy key
                        // "rsvp:<session id>", so one pending answer disables every chip of that
                        // session.
                        for ((value, label) in listOf(
                            "yes" to SocialStrings.rsvpYes,
                            "maybe" to SocialStrings.rsvpMaybe,
                            "no" to SocialStrings.rsvpNo
                        )) {
                            FilterChip(
                                enabled = "rsvp:${session.id}" !in ui.value.busy,
                                selected = session.myRsvp == value,
                                onClick = { sessions.rsvp(session, value) },
                                label = { Text(label()) }
                            )
                        }
                    }
                }
            }
        }

        // Reminder lead time and update-before-start settings.
        val reminderChoices = PlaySessionLogic.REMINDER_CHOICES
        // A stored value not in REMINDER_CHOICES is shown as 15 (for example, a stored 7 when 7 is
        // not a choice), and the setting stays unchanged until the user picks. The choice 0 is
        // labelled as off. Picking writes the minutes straight into the launcher settings.
        Selector(
            label = SocialStrings.reminderLead(),
            options = reminderChoices,
            selected = settings.sessionReminderMinutes.takeIf { it in PlaySessionLogic.REMINDER_CHOICES }
                ?: 15,
            labelOf = {
                if (it == 0) SocialStrings.reminderOff.resolve(language)
                else SocialStrings.reminderMinutes.resolve(language, it)
            },
            onSelect = { v -> services.settings.update { it.copy(sessionReminderMinutes = v) } },
            modifier = Modifier.fillMaxWidth()
        )
        // The switch reads its state from the collected settings, so it flips only once the update
        // reaches settings.state.
        SwitchRow(
            label = SocialStrings.updateBefore(),
            description = SocialStrings.updateBeforeHint(),
            checked = settings.sessionUpdateBeforeStart,
            onCheckedChange = { v -> services.settings.update { it.copy(sessionUpdateBeforeStart = v) } }
        )
      }
    }
    // The dialog is composed after the Card, not inside it, and gets the same overview. Dismissing
    // it clears the flag, which removes the dialog.
    if (scheduling.value) {
        ScheduleDialog(context, overview, onDismiss = { scheduling.value = false })
    }
}

// Dialog for scheduling a play session: title, date, time, instance, server and invited friends.
@Composable
private fun ScheduleDialog(context: FeatureContext, overview: FriendsOverview, onDismiss: () -> Unit) {
  val services: AppServices = context.services
  val language: Language = LocalLanguage.current
  val service: PlaySessionService = remember(services) { PlaySessionService.of(services) }
  val instances = services.instances.state.collectAsState()
  val scope: CoroutineScope = rememberCoroutineScope()
  // Default start: the next full hour.
  val soon: LocalDateTime = remember { LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0) }
  val title: MutableState<String> = remember { mutableStateOf("") }
  // The defaults come from soon, which is fixed at first composition. At 14:37 it becomes 15:37,
  // then 15:00, giving the time text "15:00", which fits the five-character cap. At 23:30 the date
  // rolls over to the next day. The date text has ten characters, matching the date cap.
  val date: MutableState<String> = remember { mutableStateOf(soon.toLocalDate().toString()) }
  val time: MutableState<String> = remember { mutableStateOf(soon.toLocalTime().toString()) }
  // null means no instance, matching the leading null option of the instance selector.
  val instanceId: MutableState<String?> = remember { mutableStateOf(null as String?) }
  val server: MutableState<String> = remember { mutableStateOf("") }
  // The ids of the friends to invite, kept as a set so toggling the same friend twice never
  // duplicates it.
  val invited: MutableState<Set<String>> = remember { mutableStateOf(emptySet<String>()) }
  // This is recomputed on each recomposition against the current clock. A start that was valid
  // when typed can become invalid while the dialog stays open, once it falls more than a minute
  // into the past and something recomposes.
  val at: Instant? = scheduleInstant(date.value, time.value)
  // A blank server field is allowed; otherwise the trimmed text must pass
  // FriendsLogic.validServer.
  val serverOk: Boolean = server.value.isBlank() || FriendsLogic.validServer(server.value.trim())
  // The title counts only if ChatRules.clean leaves at least one character of it.
  val titleOk: Boolean = ChatRules.clean(title.value, false).length > 0
  // The choice is resolved against the current instance list. If the chosen instance has left that
  // list, this yields null and the session is built without an instance.
  val instance: Instance? = instanceId.value?.let { id: String ->
      instances.value.instances.firstOrNull { candidate: Instance -> candidate.id == id }
  }
  // All form state is created here and handed to both the content and the confirm-button helpers,
  // so they read and write the same holders.
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = { scheduleDialogConfirmButton(at = at, serverOk = serverOk, titleOk = titleOk, instance = instance, services = services, scope = scope, sessions = service, onDismiss = onDismiss, invited = invited, title = title, server = server) },
      dismissButton = { scheduleDialogDismissButton(onDismiss = onDismiss) },
      title = { Text(SocialStrings.scheduleTitle()) },
      text = { ScheduleDialogContent(at = at, instances = instances, language = language, serverOk = serverOk, overview = overview, title = title, date = date, time = time, instanceId = instanceId, server = server, invited = invited) },
  )
}

/**
 * Builds the request body from the form state as it is at click time, then starts the creation in
 * the given scope.
 */
private fun scheduleDialogConfirm(
    instance: Instance?, at: Instant?, scope: CoroutineScope, services: AppServices,
    title: MutableState<String>, invited: MutableState<Set<String>>, server: MutableState<String>,
    sessions: PlaySessionService, onDismiss: () -> Unit,
) {
    // The pack is looked up only when an instance is chosen; otherwise both instance and pack go
    // into the body as null.
    val pack = instance?.let { FriendJoinRules.packOf(services, it) }
    // at is non-null here only because the confirm button is enabled just when at != null; the !!
    // relies on that.
    val body = PlaySessionLogic.body(
        title.value,
        at!!,
        invited.value.toList(),
        instance, pack, server.value,
    )
    // Creates the session in the background; the dialog closes once it is created and stays open
    // on a failure.
    scope.launch { createSessionAndDismiss(sessions, body, onDismiss) }
}

/**
 * The confirm button is enabled only when the start is valid, the server is blank or valid, the
 * title survives cleaning, and between 1 and 50 friends are invited.
 */
@Composable
private fun scheduleDialogConfirmButton(
    at: Instant?, serverOk: Boolean, titleOk: Boolean, instance: Instance?, services: AppServices,
    scope: CoroutineScope, sessions: PlaySessionService, onDismiss: () -> Unit,
    invited: MutableState<Set<String>>, title: MutableState<String>, server: MutableState<String>,
) {
    // The click lambda is remembered against the plain values it captures. title, invited and
    // server are state holders read only when clicked, so their latest contents reach the body
    // without rebuilding the lambda.
    TextButton(
        onClick =
            remember(instance, services, at, scope, sessions, onDismiss) {
                {
                    scheduleDialogConfirm(
                        instance = instance, at = at, scope = scope, services = services,
                        title = title, invited = invited, server = server,
                        sessions = sessions, onDismiss = onDismiss,
                    )
                }
            },
        enabled =
            at != null && serverOk && titleOk &&
                invited.value.isNotEmpty() && invited.value.size <= 50,
    ) { Text(SocialStrings.schedule()) }
}

/**
 * Closes the dialog without creating anything.
 */
@Composable private fun scheduleDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
}

/**
 * The field handlers clip input to a fixed length, so pasted longer text keeps only its leading
 * part: 64 characters for the title, 10 for a yyyy-MM-dd date and 5 for an HH:mm time.
 */
private fun scheduleTitleChanged(title: MutableState<String>, it: String) {
    title.value = it.take(64)
}
private fun scheduleDateChanged(date: MutableState<String>, it: String) {
    date.value = it.take(10)
}
private fun scheduleTimeChanged(time: MutableState<String>, it: String) {
    time.value = it.take(5)
}

/** Libellé lisible d'une instance (`null` = aucune). */
private fun scheduleInstanceLabel(
    language: Language, instances: State<InstancesFile>, id: String?
): String =
    id?.let { sel ->
        instances.value.instances.firstOrNull { it.id == sel }
            ?.let { "${it.name} · ${it.minecraftVersion} ${it.loader.displayName}" }
    } ?: SocialStrings.noInstance.resolve(language)

/**
 * The selector passes null for the no-instance option, which clears the choice.
 */
private fun scheduleInstanceChanged(instanceId: MutableState<String?>, it: String?) {
    instanceId.value = it
}

/**
 * Server input is clipped to 261 characters; whether the text is valid is checked separately
 * through serverOk.
 */
private fun scheduleServerChanged(server: MutableState<String>, it: String) {
    server.value = it.take(261)
}

/**
 * Adds or removes the friend's userId according to the checkbox. Adding an id already present, or
 * removing one that is absent, leaves the set unchanged.
 */
private fun scheduleInviteToggled(friend: Friend, invited: MutableState<Set<String>>, on: Boolean) {
    invited.value = if (on) invited.value + friend.userId else invited.value - friend.userId
}

/**
 * Form of the schedule-session dialog: title, date and time, instance, server and the friends to invite.
 * Date and time are flagged as invalid while [at] is null, the server field while [serverOk] is false.
 */
@Composable
private fun ScheduleDialogContent(
    at: Instant?,
    instances: State<InstancesFile>,
    language: Language,
    serverOk: Boolean,
    overview: FriendsOverview,
    title: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    instanceId: MutableState<String?>,
    server: MutableState<String>,
    invited: MutableState<Set<String>>,
) {
    // Width stays between 360 and 520 dp and height at most 560 dp. Vertical scrolling keeps a
    // long friend list inside the dialog.
    Column(
        modifier = Modifier
            .widthIn(360.dp, 520.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            title.value,
            { scheduleTitleChanged(title, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(SocialStrings.sessionName()) },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Date and time show the error state together, because scheduleInstant checks them as
            // one instant and a null result doesn't tell which field is wrong.
            OutlinedTextField(
                date.value,
                { scheduleDateChanged(date, it) },
                modifier = Modifier.weight(1f),
                label = { Text(SocialStrings.sessionDate()) },
                isError = at == null,
                singleLine = true,
            )
            OutlinedTextField(
                time.value,
                { scheduleTimeChanged(time, it) },
                modifier = Modifier.weight(1f),
                label = { Text(SocialStrings.sessionTime()) },
                isError = at == null,
                singleLine = true,
            )
        }
        // This message also covers starts outside the allowed window, not only text that can't be
        // parsed.
        if (at == null) {
            Text(
                SocialStrings.sessionWhenInvalid(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The leading null option stands for "no instance".
        Selector(
            SocialStrings.sessionInstance(),
            listOf(null) + instances.value.instances.map { it.id },
            instanceId.value,
            { id: String? -> scheduleInstanceLabel(language, instances, id) },
            { scheduleInstanceChanged(instanceId, it) },
            Modifier.fillMaxWidth(),
        )
        // Only the field itself is marked from serverOk; an invalid server disables confirm
        // without a separate message.
        OutlinedTextField(
            server.value,
            { scheduleServerChanged(server, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(SocialStrings.sessionServer()) },
            isError = !serverOk,
            singleLine = true,
        )
        Text(SocialStrings.sessionFriends(), style = MaterialTheme.typography.labelLarge)
        // Every friend in the overview is listed, passing an empty query and FriendSort.NAME to
        // FriendsLogic.arrange. A box is checked when the friend's userId is in the invited set.
        FriendsLogic.arrange(overview.friends, "", FriendSort.NAME).forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    f.userId in invited.value,
                    { v -> scheduleInviteToggled(f, invited, v) },
                )
                Text(FriendsLogic.displayName(f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The party card of the Friends section: invites, members, the leader's controls and the launch options. */
@Composable
fun PartyCard(context: FeatureContext, overview: FriendsOverview, modifier: Modifier = Modifier) {
    val services = context.services
    val parties = remember(services) { PartyService.of(services) }
    val ui = parties.state.collectAsState()
    val settings = services.settings.state.collectAsState()
    // Without my own userId the card isn't drawn at all. The leader and self checks below all
    // compare against this id.
    val me = overview.me?.userId ?: return
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // party is null when the service has no state yet or its state holds no party.
            partyCardBody(ui.value.state?.party, parties, me, services, ui, LocalLanguage.current, overview, settings)
        }
    }
}
/**
 * Draws, in order: header, hint, error, pending invites, then either a create button or the
 * party's members, pending invites, last launch, action row and launch option.
 */
@Composable
private fun ColumnScope.partyCardBody(
    party: Party?, parties: PartyService, me: String, services: AppServices, ui: State<PartyUiState>,
    lang: Language, overview: FriendsOverview, settings: State<LauncherSettings>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Groups, null, Modifier.size(20.dp))
        Text(
            SocialStrings.partyTitle(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
    }
    Text(
        SocialStrings.partyHint(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    ui.value.error?.let { err ->
        Text(
            err.resolve(lang),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Pending invites — shown even with no party yet.
    ui.value.state?.invites?.forEach { invite ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                SocialStrings.partyOf(invite.from.name, invite.memberCount),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Accept and decline use separate busy keys built from the party id, so a pending
            // accept doesn't disable decline, nor the reverse.
            AccentButton(
                SocialStrings.joinParty(),
                enabled = "accept:${invite.partyId}" !in ui.value.busy,
                onClick = { parties.accept(invite) },
            )
            TextButton(
                enabled = "decline:${invite.partyId}" !in ui.value.busy,
                onClick = { parties.decline(invite) },
            ) { Text(FriendsStrings.decline()) }
        }
    }
    // With no party, only the create button is added, and the early return skips everything that
    // needs a party. The invites above still show.
    if (party == null) {
        FilledTonalButton(
            enabled = "create" !in ui.value.busy,
            onClick = { parties.create() },
        ) {
            Text(SocialStrings.startParty())
        }
        return
    }
    // Leadership means the party's leaderId equals my userId; every leader-only control below
    // depends on this flag.
    val amLeader = party.leaderId == me

    // Confirmed members; the leader manages membership.
    party.members.forEach { m ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Show skin + local nickname when we know the member from the
            // friend list (or when it is ourselves); fall back to their name.
            val friend = overview.friends.firstOrNull { it.userId == m.userId }
            // The skin id comes from the friend entry when the member is a friend, from my own
            // profile when the member is me, and is null otherwise. So a member who isn't a friend
            // gets an avatar without a skin id.
            val uuid = friend?.mcUuid ?: if (m.userId == me) overview.me?.mcUuid else null
            FriendAvatar(m.name, uuid, 28.dp)
            // A friend's local display name wins over the name the party reports.
            Text(
                friend?.let(FriendsLogic::displayName) ?: m.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (m.userId == party.leaderId) {
                Icon(
                    Icons.Outlined.Star,
                    contentDescription = SocialStrings.leader(),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // The leader sees a remove button on every other member, never on their own row. Each
            // member has a separate "remove:<userId>" busy key.
            if (amLeader && m.userId != me) {
                TooltipIconButton(
                    Icons.Outlined.PersonRemove,
                    SocialStrings.removeFromParty(m.name),
                    enabled = "remove:${m.userId}" !in ui.value.busy,
                    onClick = { parties.remove(m.userId) },
                )
            }
        }
    }
    // Invited but not yet confirmed.
    party.invited.forEach { u ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${u.name} · ${SocialStrings.invitedWaiting()}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the leader can withdraw a pending invite, guarded per user by
            // "cancel:<userId>".
            if (amLeader) {
                TextButton(
                    enabled = "cancel:${u.userId}" !in ui.value.busy,
                    onClick = { parties.cancelInvite(u.userId) },
                ) { Text(CommonStrings.cancel()) }
            }
        }
    }
    // What was last launched: "instance · game · server/world".
    party.launch?.let { l ->
        val where = l.address ?: l.world ?: ""
        // The place is the address if set, else the world, else empty, and a blank place is
        // dropped. An instance "Survival" launched into world "Base" with no address gives
        // "Survival · <game label> · Base".
        Text(
            SocialStrings.lastLaunch(
                listOfNotNull(l.instance, FriendsLogic.gameLabel(l.game), where.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leader invites friends from the action row.
        if (amLeader) InviteMenu(overview, party) { parties.invite(it) }
        // Leave is offered only while the party has more than one member, so a party of one shows
        // no leave button.
        if (party.members.size > 1) {
            OutlinedButton(
                enabled = "leave" !in ui.value.busy,
                onClick = { parties.leave() },
            ) { Text(SocialStrings.leaveParty()) }
        }
        // Disband is leader-only and guarded by the "disband" busy key.
        if (amLeader) {
            TextButton(
                enabled = "disband" !in ui.value.busy,
                onClick = { parties.disband() },
            ) {
                Icon(Icons.Outlined.PlayCircle, null, Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp))
                Text(SocialStrings.disbandParty())
            }
        }
    }

    // Per-instance party options: launch-on-play (leader) or follow (members).
    if (amLeader) {
        // The leader gets the launch-on-play switch and everyone else the follow switch. After
        // either flag is stored, friends.resync() is called right away.
        SwitchRow(
            SocialStrings.launchOnPlay(),
            SocialStrings.launchOnPlayHint(),
            checked = settings.value.partyLaunchOnPlay,
            onCheckedChange = { v ->
                services.settings.update { it.copy(partyLaunchOnPlay = v) }
                services.friends.resync()
            },
        )
    } else {
        SwitchRow(
            SocialStrings.followLaunches(),
            SocialStrings.followLaunchesHint(),
            checked = settings.value.partyFollowLaunches,
            onCheckedChange = { v ->
                services.settings.update { it.copy(partyFollowLaunches = v) }
                services.friends.resync()
            },
        )
    }
}
/**
 * A dropdown for the leader to invite friends. Its open flag is local, and each pick closes the
 * menu before calling onInvite.
 */
@Composable
private fun InviteMenu(overview: FriendsOverview, party: Party, onInvite: (String) -> Unit) {
  var open by remember { mutableStateOf(false) }
  // Friends who are already members are left out. Friends who appear only in party.invited are
  // still offered.
  val candidates = overview.friends.filter { f -> party.members.none { it.userId == f.userId } }
  Box {
    TextButton(onClick = { open = true }) { Text(SocialStrings.inviteToParty()) }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
      // When nobody can be invited, a single disabled item with the nobody-to-invite text appears
      // instead of an empty menu.
      if (candidates.isEmpty()) {
        // Disabled placeholder item when nobody can be invited
        DropdownMenuItem(text = { Text(SocialStrings.noOneToInvite()) }, onClick = { open = false }, enabled = false)
      }
      // Each item shows an online dot from the friend's presence and passes the friend's userId to
      // onInvite.
      candidates.forEach { f ->
        DropdownMenuItem(
          text = { Text(FriendsLogic.displayName(f)) },
          leadingIcon = { StatusDot(FriendsLogic.status(f.presence).isOnline) },
          onClick = { open = false; onInvite(f.userId) },
        )
      }
    }
  }
}

/**
 * Read-only display of a friend's showcase: playtime, favourite instances as chips, and played
 * servers with copy buttons.
 */
@Composable
fun ShowcaseSection(context: FeatureContext, showcase: FriendShowcase) {
    // Nothing, not even the section title, is shown unless the PROFILE_SHOWCASE beta feature is
    // on.
    if (!rememberBeta(BetaFeature.PROFILE_SHOWCASE)) return
    val services = context.services
    SectionTitle(SocialStrings.showcaseSection())
    // The nothing-shown text appears only when all three parts are empty or absent. A playtime of
    // 0 hours is not null, so it alone keeps the section visible.
    if (showcase.instances.isEmpty() && showcase.serversPlayed.isEmpty() && showcase.playtimeHours == null) {
        Text(SocialStrings.nothingShown(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    showcase.playtimeHours?.let { hours ->
        Text(SocialStrings.hoursPlayed(hours), style = MaterialTheme.typography.bodyLarge)
    }
    if (showcase.instances.isNotEmpty()) {
        Text(SocialStrings.favouriteInstances(), style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            showcaseSectionItems(showcase)
        }
    }
    if (showcase.serversPlayed.isNotEmpty()) {
        Text(SocialStrings.serversPlayed(), style = MaterialTheme.typography.labelLarge)
        showcase.serversPlayed.forEach { server ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(server, modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
                // Remembered per server address, so each row keeps one handler. It copies the
                // address and posts an info notice.
                val onCopyServer = remember(server, services) {
                    {
                        DesktopIntegration.copyToClipboard(server)
                        services.notifier.info(UiText.of(FriendsStrings.addressCopied))
                    }
                }
                TooltipIconButton(Icons.Outlined.ContentCopy, FriendsStrings.copyAddress(), onCopyServer)
            }
        }
    }
}

@Composable
private fun FlowRowScope.showcaseSectionItems(showcase: FriendShowcase) {
    // The chips have no click action. The game label is built by wrapping each instance's version
    // and loader in a FriendGame.
    showcase.instances.forEach { i ->
        AssistChip(
            onClick = {},
            label = { Text("${i.name} · ${FriendsLogic.gameLabel(FriendGame(i.mcVersion, i.loader))}") },
        )
    }
}

/**
 * Shared "Showcase contents" switches.
 */
@Composable
fun ShowcaseCard(
    context: FeatureContext,
    friends: FriendsService,
    me: FriendsMe,
    modifier: Modifier = Modifier,
) {
    // p is the privacy snapshot from the me that was passed in. The switches show it, so they
    // change only when the caller passes a new me.
    val p = me.privacy
    val scope = rememberCoroutineScope()
    val services = context.services
    val settings by services.settings.state.collectAsState()
    var picking by remember { mutableStateOf(false) }

    // Stores one showcase privacy flag, addressed by its server key.
    fun set(key: String, value: Boolean): Job = scope.launch {
        // Runs in the card's coroutine scope, so a pending update is cancelled if the card leaves
        // the composition.
        friends.setPrivacy(p, key, value, services)
    }

    Card(modifier.fillMaxWidth()) {
      Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(SocialStrings.showcaseTitle(), style = MaterialTheme.typography.titleSmall)
        Text(
            SocialStrings.showcaseHint(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The bio switch calls updateShowBio rather than set. The other three switches store their
        // flag through set with the keys show_instances, show_servers_played and show_playtime.
        SwitchRow(SocialStrings.showBio(), null, p.showBio) { v ->
            scope.launch { updateShowBio(friends, v) }
        }
        SwitchRow(SocialStrings.showInstances(), SocialStrings.showInstancesHint(), p.showInstances) { v ->
            set("show_instances", v)
        }
        if (p.showInstances) {
            // Names of the instances already in my showcase, joined with joinToString's default
            // comma separator. The text is skipped when there are none, while the pick button
            // stays.
            val names = me.showcase.instances.joinToString { it.name }
            if (names.isNotEmpty()) {
                Text(
                    names, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = { picking = true }) { Text(SocialStrings.pickInstances()) }
        }
        SwitchRow(SocialStrings.showServersPlayed(), SocialStrings.showServersPlayedHint(), p.showServersPlayed) { v ->
            set("show_servers_played", v)
        }
        SwitchRow(SocialStrings.showPlaytime(), SocialStrings.showPlaytimeHint(), p.showPlaytime) { v ->
            set("show_playtime", v)
        }
        // Pushes the showcase right away instead of waiting for the next sync.
        if (p.showInstances || p.showServersPlayed || p.showPlaytime) {
            // Shown only while at least one of the three showcase flags is on; it runs
            // syncShowcaseAndNotify in the card scope.
            TextButton(onClick = { scope.launch { syncShowcaseAndNotify(services) } }) { Text(SocialStrings.updateShowcase()) }
        }
      }
    }

    if (picking) {
        // The dialog starts from the stored showcaseInstanceIds, not from me.showcase.
        val currentIds = settings.showcaseInstanceIds
        val onDismiss = remember { { picking = false } }
        // Saving writes the chosen ids into the settings and only then syncs and notifies, both in
        // one coroutine and in that order.
        val onSave = remember(services, scope) {
            { ids: List<String> ->
                scope.launch {
                    services.settings.update { it.copy(showcaseInstanceIds = ids) }
                    syncShowcaseAndNotify(services)
                }
                // The lambda must return Unit to match onSave's type, so the Job from launch is
                // discarded.
                Unit
            }
        }
        PickFavouritesDialog(
            context = context,
            current = currentIds,
            onDismiss = onDismiss,
            onSave = onSave,
        )
    }
}

/** Stores one showcase privacy flag on my profile, then brings the showcase in line with it. */
private suspend fun FriendsService.setPrivacy(p: FriendPrivacy, key: String, value: Boolean, services: AppServices) {
    // updateMe gets a JSON object holding only this key, for example {"show_playtime": true}. If
    // it returns false, nothing else happens. Otherwise the sync uses the privacy from the
    // refreshed overview, or p when the overview or me is missing.
    if (!updateMe(buildJsonObject { put(key, value) })) return
    // The saved row carries the new flag; sync pushes what the flags now share.
    Showcase.sync(services, privacy = state.value.overview?.me?.privacy ?: p)
}

@Composable
private fun PickFavouritesDialog(
    context: FeatureContext,
    current: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val instances = context.services.instances.state.collectAsState()
    // Only keep saved ids that still point to an existing instance.
    val chosen = remember {
        // Remembered without a key, so the starting selection is taken once, when the dialog
        // opens. Later changes to current or to the instance list don't reset it.
        mutableStateOf(current.filter { id -> instances.value.instances.any { it.id == id } })
    }
    // Save calls onSave with the chosen ids and then closes the dialog. Cancel and outside
    // dismissal close it without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(chosen.value); onDismiss() }) { Text(FriendsStrings.save()) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        title = { Text(SocialStrings.pickInstancesTitle()) },
        text = { pickFavouritesList(instances, chosen) },
    )
}

/** Scrollable checklist of instances, capped at five. */
@Composable
private fun pickFavouritesList(instances: State<InstancesFile>, chosen: MutableState<List<String>>) {
    Column(
        Modifier.widthIn(min = 340.dp, max = 480.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
    ) {
        // Instances are listed by name, ignoring case; each box is checked when the instance id is
        // in chosen.
        instances.value.instances.sortedBy { it.name.lowercase() }.forEach { inst ->
            val on = chosen.value.contains(inst.id)
            // A checked box is always enabled, so it can be cleared. With five ids chosen, every
            // unchecked box is disabled, and clearing one enables them again. The handler is
            // remembered per instance and reads chosen.value at the moment it is called.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disable further boxes once five are chosen.
                Checkbox(
                    on,
                    remember(inst) {
                        { v: Boolean -> chosen.value = if (v) chosen.value + inst.id else chosen.value - inst.id }
                    },
                    enabled = on || chosen.value.size < 5,
                )
                Text(
                    "${inst.name} · ${inst.minecraftVersion} ${inst.loader.displayName}",
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
