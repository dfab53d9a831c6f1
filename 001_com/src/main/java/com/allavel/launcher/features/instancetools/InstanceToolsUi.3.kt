package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext

// Launch-account selector for an instance, with a warning when the saved account is
// no longer among the signed-in Microsoft accounts.
@Composable
fun LaunchAccountSetting(context: FeatureContext, instance: Instance) {
    val services = context.services
    val accountsState = services.microsoft.state.collectAsState()
    // The active account only names the null option. It is not what the selector shows as chosen.
    val selected = services.microsoft.active
    val selectedId = instance.launchAccountId
    val accounts = accountsState.value.microsoft
    // This is true only when an id is saved and no signed-in account has it. A null selection
    // never counts as missing.
    val missingAccount = selectedId != null && accounts.none { account -> account.id == selectedId }
    // null stands for "use the active account"; a removed account stays selectable so it can be shown
    val accountIds = buildList {
        add(null)
        accounts.forEach { account -> add(account.id) }
        // The saved id goes last and only when it is missing, so it never appears twice.
        if (missingAccount) selectedId?.let(::add)
    }
    val activeAccountLabel = selected?.let { InstanceToolsStrings.selectedAccount(it.name) }
        ?: InstanceToolsStrings.selectedAccountNone()
    val missingAccountLabel = InstanceToolsStrings.removedAccount()
    val onSelectAccount = remember(activeAccountLabel, accountsState, missingAccountLabel) {
        { value: String? ->
            if (value == null) {
                activeAccountLabel
            } else {
                // The list is read through the State at call time rather than from the captured
                // list, so labels follow account changes without rebuilding this lambda. Any id
                // with no matching account shows the removed-account label.
                accountsState.value.microsoft.firstOrNull { account -> account.id == value }?.name
                    ?: missingAccountLabel
            }
        }
    }
    // Passing null sets the launch account back to the active one.
    val onChangeAccount = remember(services, instance) {
        { value: String? -> services.instances.setLaunchAccount(instance.id, value) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(InstanceToolsStrings.launchAccount())
        Selector(
            label = InstanceToolsStrings.launchAccount(),
            options = accountIds,
            value = selectedId,
            labelOf = onSelectAccount,
            onSelected = onChangeAccount,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Outlined.AccountCircle,
            note = InstanceToolsStrings.launchAccountHint(),
        )
        if (missingAccount) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the text beside it carries the
                // warning.
                Icon(Icons.Outlined.WarningAmber, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(8.dp))
                Text(
                    InstanceToolsStrings.accountMissing(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
