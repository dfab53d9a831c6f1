package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.FeatureContext

// ---------------------------------------------------------------------------
// InviteMenu — invite a friend into the party.
// ---------------------------------------------------------------------------

@Composable
private fun InviteMenu(overview: FriendsOverview, party: Party, onInvite: (String) -> Unit) {
  var open by remember { mutableStateOf(false) }
  // Friends already in the party, matched by userId, are left out, so with no members every friend
  // is offered.
  val candidates = overview.friends.filter { f -> party.members.none { it.userId == f.userId } }
  Box {
    TextButton(onClick = { open = true }) { Text(SocialStrings.invite()) }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
      // The candidate loop below adds nothing when the list is empty, so this disabled item is the
      // only entry then.
      if (candidates.isEmpty()) {
        // Disabled placeholder item when nobody can be invited
        DropdownMenuItem(text = { Text(SocialStrings.noFriendsToInvite()) }, onClick = { open = false }, enabled = false)
      }
      // Clicking closes the menu first, then passes only the friend's userId to onInvite.
      candidates.forEach { f ->
        DropdownMenuItem(
          text = { Text(FriendsLogic.displayName(f)) },
          leadingIcon = { StatusDot(FriendsLogic.status(f.presence)) },
          onClick = { open = false; onInvite(f.userId) },
        )
      }
    }
  }
}

// ---------------------------------------------------------------------------
// SessionsCard
// ---------------------------------------------------------------------------

@Composable
fun SessionsCard(context: FeatureContext, modifier: Modifier = Modifier) {
  val services = context.services
  // Every settings update emits new state here and recomposes the card, so the controls always
  // show the stored values.
  val settings by services.settings.state.collectAsState()
  val language = settings.language
  Card(modifier = modifier.fillMaxWidth()) {
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      modifier = Modifier.fillMaxWidth().padding(14.dp),
    ) {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
          // One button per SessionFilter entry, in declaration order; the button matching the
          // stored filter shows as selected.
          SessionFilter.entries.forEachIndexed { i, option ->
            val label = option.label
            SegmentedButton(
              selected = settings.sessionFilter == option,
              onClick = { services.settings.update { it.copy(sessionFilter = option) } },
              shape = SegmentedButtonDefaults.itemShape(i, SessionFilter.entries.size),
              label = { Text(label()) },
            )
          }
        }
      }
      // A value of 0 means reminders are off and shows the off label instead of a minute count.
      ReminderMinutesPicker(
        value = settings.sessionReminderMinutes,
        format = {
          if (it == 0) {
            SocialStrings.reminderOff.resolve(language)
          } else {
            SocialStrings.reminderMinutes.resolve(language, it)
          }
        },
        onChange = { v -> services.settings.update { it.copy(sessionReminderMinutes = v) } },
      )
      SettingSwitch(
        label = SocialStrings.reminderNotify,
        checked = settings.sessionReminderNotify,
        onCheckedChange = { v -> services.settings.update { it.copy(sessionReminderNotify = v) } },
      )
    }
  }
}
