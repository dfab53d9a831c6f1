package com.allavel.launcher.features.friends

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

// Dialog for scheduling a play session: title, date, time, instance, server and invited friends.
@Composable
private fun ScheduleDialog(context: FeatureContext, overview: FriendsOverview, onDismiss: () -> Unit) {
  val services: AppServices = context.services
  val language: Language = LocalLanguage.current
  // Keyed on services, so the service is rebuilt only when services changes.
  val service: PlaySessionService = remember(services) { PlaySessionService.Companion.of(services) }
  val instances = services.instances.state.collectAsState()
  val scope: CoroutineScope = rememberCoroutineScope()
  // Default start: the next full hour.
  val soon: LocalDateTime = remember { LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0) }
  val title: MutableState<String> = remember { mutableStateOf("") }
  val date: MutableState<String> = remember { mutableStateOf(soon.toLocalDate().toString()) }
  // Seconds and nanos are zeroed above, so LocalTime.toString yields just hours and minutes, e.g.
  // "14:00" rather than "14:00:00".
  val time: MutableState<String> = remember { mutableStateOf(soon.toLocalTime().toString()) }
  val instanceId: MutableState<String?> = remember { mutableStateOf(null as String?) }
  val server: MutableState<String> = remember { mutableStateOf("") }
  val invited: MutableState<Set<String>> = remember { mutableStateOf(emptySet<String>()) }
  // Recomputed from the raw date and time text on every recomposition, so it always matches what
  // the fields currently hold.
  val at: Instant = scheduleInstant(date.value, time.value)
  // An empty server is allowed; only a non-blank entry is checked, after trimming.
  val serverOk: Boolean = server.value.isBlank() || FriendsLogic.validServer(server.value.trim())
  val titleOk: Boolean = ChatRules.clean(title.value, false).length > 0
  // Null when nothing is selected or when the selected id is no longer in the instance list.
  val instance: Instance? = instanceId.value?.let(transform = { id: String ->
      instances.value.instances.firstOrNull(predicate = { candidate: Instance -> candidate.id == id })
  })
  AlertDialog(onDismissRequest = onDismiss, confirmButton = { ScheduleConfirmButton(at = at, serverOk = serverOk, titleOk = titleOk, instance = instance, services = services, scope = scope, service = service, onDismiss = onDismiss, invited = invited, title = title, server = server) }, dismissButton = { ScheduleDismissButton(onDismiss = onDismiss) }, title = `ComposableSingletons$SocialScreensKt`.INSTANCE.`getLambda$_140323705$com_allavel_allavel_launcher`(), text = { ScheduleDialogFields(at = at, instances = instances, language = language, serverOk = serverOk, overview = overview, title = title, date = date, time = time, instanceId = instanceId, server = server, invited = invited) })
}
