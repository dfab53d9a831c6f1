package com.allavel.launcher.features.friends

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

@Composable
fun ShowcaseCard(
    context: FeatureContext,
    friends: FriendsService,
    me: FriendsMe,
    modifier: Modifier = Modifier,
) {
    val services = context.services
    val scope = rememberCoroutineScope()
    val settings by services.settings.state.collectAsState()
    var picking by remember { mutableStateOf(false) }
    val p = me.privacy
    Card(modifier) {
        showcaseCardContent(p, scope, friends, services, me) { picking = true }
    }

    if (picking) {
        val currentIds = settings.showcaseInstanceIds
        val onDismiss = remember { { picking = false } }
        val onSave = remember(services, scope) {
            { ids: List<String> ->
                scope.launch {
                    services.settings.update { it.copy(showcaseInstanceIds = ids) }
                }
                // Ends the lambda on Unit so its inferred type is (List<String>) -> Unit, matching
                // onSave, rather than returning the launched Job.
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

@Composable
private fun PickFavouritesDialog(
    context: FeatureContext,
    current: List<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val instances by context.services.instances.state.collectAsState()
    // Only keep saved ids that still point to an existing instance.
    val chosen = remember {
        // Remember has no keys, so this filter runs once per dialog opening; later instance or
        // settings changes don't reset the selection.
        mutableStateOf(current.filter { id -> instances.instances.any { it.id == id } })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { pickFavouritesConfirm(onSave, onDismiss, chosen) },
        dismissButton = { pickFavouritesDismiss(onDismiss) },
        title = { pickFavouritesTitle() },
        text = { pickFavouritesList(instances, chosen) },
    )
}
