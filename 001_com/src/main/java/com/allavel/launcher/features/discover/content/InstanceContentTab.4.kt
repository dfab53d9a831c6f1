package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.ui.icon
import com.allavel.launcher.features.safety.SourceVerdict
import com.allavel.launcher.features.safety.VerifiedSource
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** True when [candidate] mentions the id of [instance]. */
private fun matchesInstance(instance: Instance, candidate: String): Boolean = candidate.contains(instance.id)

private fun selectKind(kindState: MutableState<ContentKind>, kind: ContentKind) {
    kindState.value = kind
}

/** Tab label for a content kind, with the item count appended when it is known. */
@Composable
private fun kindTabLabel(kind: ContentKind, count: Int?) {
    // A null count adds no suffix; a count of 12 gives the title followed by " · 12".
    Text(
        DiscoverStrings.kindTitle(kind)() + (count?.let { " · $it" } ?: ""),
        maxLines = 1,
    )
}

@Composable
private fun kindTabIcon(kind: ContentKind) {
    Icon(icon(kind.type), null, modifier = Modifier.size(18.dp))
}

private fun updateFilter(filterState: MutableState<String>, filter: String) {
    filterState.value = filter
}

/**
 * Update button action: the safe-source chooser or the lock review take precedence;
 * otherwise every pending update is applied right away and the check state is reset.
 */
@Suppress("LongParameterList")
private fun onUpdateClick(
    safeOn: Boolean,
    locksOn: Boolean,
    content: InstanceContent,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    choosingSafe: MutableState<Boolean>,
    reviewing: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
) {
    // The safe-source chooser wins over the lock review, and either one only opens a dialog;
    // updates are applied directly only when both are off.
    if (safeOn) {
        choosingSafe.value = true
    } else if (locksOn) {
        reviewing.value = true
    } else {
        // The state goes back to Idle only in the completion callback, so the list of pending
        // updates stays in place until applying has finished.
        content.applyUpdates(instance, updatesByPath.values.toList()) {
            updateState.value = UpdateState.Idle
        }
    }
}

/** Content of the update button: a spinner while checking, the upgrade icon otherwise. */
@Composable
private fun updateButtonContent(updateState: MutableState<UpdateState>) {
    if (updateState.value is UpdateState.Checking) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Upgrade, null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(6.dp))
    // The label reads the same state as the icon above, so the spinner and "checking" text always
    // switch together.
    Text(
        if (updateState.value is UpdateState.Checking) DiscoverStrings.checkingUpdates()
        else DiscoverStrings.checkUpdates(),
    )
}

private fun checkForUpdates(
    scope: CoroutineScope,
    updateState: MutableState<UpdateState>,
    content: InstanceContent,
    instance: Instance,
) {
    // Checking is set before the coroutine starts, so the spinner shows at once and a second click
    // sees the check already running.
    updateState.value = UpdateState.Checking
    scope.launch {
        // An Exception from checkUpdates becomes Failed with a readable message instead of leaving
        // the button stuck in Checking.
        updateState.value =
            try {
                UpdateState.Done(content.checkUpdates(instance))
            } catch (e: Exception) {
                UpdateState.Failed(e.toUiText())
            }
    }
}

/** Source verdict for [file], or null when source verification is turned off. */
@Suppress("LongParameterList")
private fun verdictOf(
    verifyOn: Boolean,
    sourceNames: Map<String, Pair<ContentProvider, ProviderRef>>,
    content: InstanceContent,
    file: ContentFile,
): SourceVerdict? =
    if (!verifyOn) {
        null
    } else {
        VerifiedSource.of(
            file,
            sourceNames,
        ) { provider, sha1 -> content.isSourceMatch(provider, sha1) }
    }
