package com.allavel.launcher.features.modules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Install / update flow: resolve → consent-gate → install/update. The host screen renders [Dialogs]
 * once; one request is handled at a time — a call to [start] while busy does nothing.
 */
@Stable
class InstallFlow(private val context: FeatureContext) {

    private val scope: CoroutineScope get() = context.services.scope
    private val manager: ModuleManager get() = context.services.modules

    /** slug currently being resolved / installed, or null when idle */
    var busySlug by mutableStateOf<String?>(null)
        private set

    /** Resolved install awaiting consent. */
    private var pending by mutableStateOf<PreparedInstall?>(null)
    /**
     * Plain field, not state, because it is only read when the user confirms. Since start refuses
     * while busy, a later request cannot overwrite it.
     */
    private var afterInstall: () -> Unit = {}

    fun start(slug: String, version: String? = null, onInstalled: () -> Unit = {}) {
        // This is the only gate that keeps requests one at a time. A dropped request gets no
        // signal, and its onInstalled never runs.
        if (busySlug != null) return // a resolve is already in flight - drop further requests
        busySlug = slug
        scope.launch {
            try {
                val prepared = manager.prepareInstall(slug, version)
                if (prepared.needsConsent) {
                    pending = prepared          // show the dialog; busySlug stays set until it is answered
                    afterInstall = onInstalled
                } else {
                    finish(prepared, onInstalled) // nothing to consent to - install right away
                }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the scope ends the job quietly instead of showing an
                // error toast.
                throw ce
            } catch (t: Throwable) {
                context.services.notifier.error(t.toUiText())
            } finally {
                // Keep busySlug only while the consent dialog awaits a decision (pending != null).
                if (pending == null) busySlug = null
            }
        }
    }

    private suspend fun finish(prepared: PreparedInstall, onInstalled: () -> Unit) {
        val entry = manager.completeInstall(prepared)
        val notifier = context.services.notifier
        // A non-null previous means an update, so the toast also shows the new version.
        if (prepared.existing != null) notifier.info(UiText.of(ModulesStrings.updatedToast, entry.name, entry.version))
        else notifier.info(UiText.of(ModulesStrings.installedToast, entry.name))
        onInstalled()
    }

    /** Render once per screen; shows the consent dialog while one request awaits confirmation. */
    @Composable
    fun Dialogs() {
        val prep = pending ?: return
        val isUpdate = prep.existing != null
        val title = if (isUpdate) ModulesStrings.consentUpdateTitle(prep.manifest.name)
                   else ModulesStrings.consentTitle(prep.manifest.name)
        val intro = if (isUpdate) ModulesStrings.consentUpdateIntro() else ModulesStrings.consentIntro()
        val perms = prep.manifest.permissions
        // Only updates flag added permissions. A fresh install lists them all without marking any
        // as new.
        val newPerms = if (isUpdate) prep.addedPermissions else emptySet()
        val confirmLabel = if (isUpdate) ModulesStrings.consentAcceptUpdate() else ModulesStrings.consentAccept()
        val note = ModulesStrings.reviewedNote(prep.manifest.version, prep.manifest.author)

        // Keyed on prep so each new request gets a lambda that captures its own PreparedInstall.
        val onConfirm: () -> Unit = remember(this, prep) {
            {
                // Cleared first so the dialog closes at once. busySlug stays set until the install
                // below ends.
                pending = null
                scope.launch {
                    try {
                        finish(prep, afterInstall)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Throwable) {
                        context.services.notifier.error(t.toUiText())
                    } finally {
                        busySlug = null
                    }
                }
            }
        }
        // Keyed only on this because it captures nothing specific to the request.
        val onCancel = remember(this) {
            {
                pending = null
                busySlug = null
            }
        }

        PermissionConsentDialog(
            title = title,
            intro = intro,
            permissions = perms,
            highlighted = newPerms,
            confirmLabel = confirmLabel,
            footer = note,
            onConfirm = onConfirm,
            onDismiss = onCancel,
        )
    }
}

/**
 * Kept across recompositions; a new InstallFlow is built only when context changes.
 */
@Composable
fun rememberInstallFlow(context: FeatureContext): InstallFlow = remember(context) { InstallFlow(context) }
