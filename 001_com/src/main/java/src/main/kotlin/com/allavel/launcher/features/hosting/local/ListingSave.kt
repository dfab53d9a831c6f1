/*
 * Saves a server's community listing for a tunnel, turning a blank pack code or language into
 * null, and reports the outcome through the notifier, closing the dialog only on success.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.hosting.HostingService
import com.allavel.launcher.features.hosting.relay.ServerListing
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

/** Saves the listing to the community list, dropping a blank pack code or language. */
internal suspend fun saveListing(
    hosting: HostingService,
    tunnelId: String?,
    listing: ServerListing?,
    context: FeatureContext,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // A null tunnelId or listing throws inside runCatching, so it is reported as an error notice
    // instead of escaping the caller.
    val r = runCatching {
        hosting.community().setListing(
            tunnelId!!,
            listing!!.copy(
                packCode = listing.packCode?.ifBlank { null },
                language = listing.language?.ifBlank { null },
            ),
        )
    }
    r.onSuccess {
        context.services.notifier.info(UiText.of(LocalExtrasStrings.listingSaved))
        onDismiss()
    }
    r.exceptionOrNull()?.let { context.services.notifier.error(it.toUiText()) }
    // Reset on both success and failure, after the notice is shown.
    busy.value = false
}
