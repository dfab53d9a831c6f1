package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.InstancesFile
import com.allavel.launcher.ui.components.Selector
import java.time.Instant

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
    // Width is clamped to 360–520 dp. Once the form grows past 560 dp, for example with a long
    // friend list, it scrolls instead of growing.
    Column(
        modifier = Modifier
            .widthIn(360.dp, 520.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            title.value,
            { title.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(SocialStrings.sessionTitle()) },
            singleLine = true,
        )
        // Equal weights split the row evenly between date and time.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Date and time share the single parsed value [at], so both fields turn red together
            // even when only one is malformed.
            OutlinedTextField(
                date.value,
                { date.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(SocialStrings.sessionDate()) },
                isError = at == null,
                singleLine = true,
            )
            OutlinedTextField(
                time.value,
                { time.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(SocialStrings.sessionTime()) },
                isError = at == null,
                singleLine = true,
            )
        }
        // One shared message covers both fields, because a null [at] cannot say which of them
        // failed.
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
            { id: String? ->
                if (id == null) SocialStrings.sessionNoInstance.get(language)
                else instances.value.instances.firstOrNull { it.id == id }?.name ?: id
            },
            { instanceId.value = it },
            Modifier.fillMaxWidth(),
        )
        // Validity comes from the caller through [serverOk]. This field only shows the result.
        OutlinedTextField(
            server.value,
            { server.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(SocialStrings.sessionServer()) },
            isError = !serverOk,
            singleLine = true,
        )
        Text(SocialStrings.sessionFriends(), style = MaterialTheme.typography.labelLarge)
        // Rows follow the order FriendsLogic.arrange returns for FriendSort.NAME. Invitations are
        // keyed by userId, not by display name.
        FriendsLogic.arrange(overview.friends, "", FriendSort.NAME).forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each toggle assigns a new set, which triggers recomposition. Because it is a
                // set, checking an already invited friend adds no duplicate, and unchecking one
                // not in it changes nothing.
                Checkbox(
                    f.userId in invited.value,
                    { v -> invited.value = if (v) invited.value + f.userId else invited.value - f.userId },
                )
                Text(FriendsLogic.displayName(f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
