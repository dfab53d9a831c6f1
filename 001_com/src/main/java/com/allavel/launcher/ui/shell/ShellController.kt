/*
 * Routes game launches from the shell UI and runs the Allavel account sign-in. play optionally
 * runs a pre-launch mod check first. It then hands off to the official Minecraft Launcher, or
 * launches in-app with the selected Microsoft account. With no account it opens the Microsoft
 * sign-in dialog and parks the instance id, client mode and quick play in pending fields.
 * onMicrosoftSignInClosed or usePendingLaunchWithMinecraftLauncher later consume and reset those
 * fields. Allavel sign-in runs as a coroutine on the given scope, guarded by a Compose-observable
 * in-progress flag.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allavel.launcher.auth.microsoft.OfflineAccountStrings
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.accounts.OfficialLauncherUiStrings
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.game.client.ClientMode
import com.allavel.launcher.game.launch.InstanceAccount
import com.allavel.launcher.game.launch.InstanceAccountStrings
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.OfflineOffer
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.official.HandoffTarget
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@Stable
class ShellController(
    private val services: AppServices,
    private val scope: CoroutineScope,
) {
    /**
     * Compose state, so the UI recomposes when the dialog opens or closes; only this class changes
     * it.
     */
    var microsoftSignInVisible by mutableStateOf(false)
        private set

    var allavelSignInInProgress by mutableStateOf(false)
        private set

    /**
     * These three fields describe one deferred launch and are reset together once the dialog
     * closes or the pending launch is handed to the official launcher.
     */
    private var pendingLaunch: String? = null
    private var pendingMode: ClientMode = ClientMode.DEFAULT
    private var pendingQuickPlay: QuickPlay? = null
    private var allavelJob: Job? = null

    fun openMicrosoftSignIn(thenLaunch: String? = null) {
        val log = LoggerFactory.getLogger(ShellController::class.java)
        log.info(
            "Microsoft sign-in opened ({} {}, embedded browser {}{})",
            services.platform.os, services.platform.arch,
            if (services.embeddedBrowser) "on" else "off: code only",
            if (thenLaunch != null) ", then launch" else "",
        )
        // A null argument clears any earlier pending instance, so closing the dialog afterwards
        // launches nothing.
        pendingLaunch = thenLaunch
        microsoftSignInVisible = true
    }

    /** Closes the sign-in dialog; when signed in and a launch is pending, launches it. */
    fun onMicrosoftSignInClosed(signedIn: Boolean) {
        microsoftSignInVisible = false
        // The pending id is read and cleared before play runs. skipModCheck is true because play
        // only reaches the sign-in step after the mod check has already passed or been skipped.
        val launch = pendingLaunch
        pendingLaunch = null
        if (signedIn && launch != null) play(launch, pendingMode, pendingQuickPlay, skipModCheck = true)
        pendingMode = ClientMode.DEFAULT
        pendingQuickPlay = null
    }

    /** The instance currently waiting on an active Microsoft sign-in, when the dialog is open. */
    val pendingLaunchId: String?
        get() = pendingLaunch.takeIf { microsoftSignInVisible }

    fun play(
        instanceId: String,
        clientMode: ClientMode = ClientMode.DEFAULT,
        quickPlay: QuickPlay? = null,
        skipModCheck: Boolean = false,
    ) {
        val modChecks = services.modTools.preLaunch
        // If shouldCheck throws, the failure counts as "no check needed", so it never blocks the
        // launch. The callback re-enters play with skipModCheck set, so the check is not requested
        // a second time.
        if (!skipModCheck && runCatching { modChecks.shouldCheck(instanceId) }.getOrDefault(false)) {
            modChecks.request(instanceId) { play(instanceId, clientMode, quickPlay, skipModCheck = true) }
            return
        }

        // With the official-launcher sign-in method, no Microsoft account is looked up at all.
        if (services.settings.current.signInMethod == SignInMethod.MINECRAFT_LAUNCHER) {
            return playWithMinecraftLauncher(instanceId, clientMode, quickPlay)
        }

        val account = services.microsoft.selectedLaunchAccount()
        if (account == null) {
            openMicrosoftSignIn(instanceId)
            pendingMode = clientMode
            pendingQuickPlay = quickPlay
            return
        }
        // An unknown instance id returns silently, without launching or notifying.
        val instance = services.instances.get(instanceId) ?: return
        // The instance's own launch account (INSTANCE_ACCOUNT) wins while it is still signed in.
        val choice = InstanceAccount.resolve(
            instance, account, services.microsoft.state.value.microsoft.map { it.id }.toSet(),
            services.settings.current.isEnabled(BetaFeature.INSTANCE_ACCOUNT),
        )
        // When fellBack is set, the user is told the instance's own account could not be used.
        if (choice.fellBack) services.notifier.info(UiText.of(InstanceAccountStrings.fellBack, instance.name))
        services.launcher.launch(instanceId, choice.account, quickPlay, clientMode)
        // The acting offline profile is named only when the selected account is the Offline kind;
        // every other account gets the generic launching message.
        val acting = services.microsoft.activeOffline?.takeIf { account is LaunchAccount.Offline }
        services.notifier.info(
            if (acting != null) {
                UiText.of(OfflineAccountStrings.launchingOffline, instance.name, acting.name)
            } else {
                UiText.of(CommonStrings.launching, instance.name)
            },
        )
    }

    /** Dismisses the offline offer and launches with the offered Microsoft account in offline mode. */
    fun playOffline(offer: OfflineOffer) {
        // The offer is dismissed before the instance lookup, so it is gone even when the instance
        // no longer exists.
        services.launcher.dismissOfflineOffer()
        val instance = services.instances.get(offer.instanceId) ?: return
        services.launcher.launch(
            offer.instanceId, LaunchAccount.MicrosoftOffline(offer.accountId),
            offer.quickPlay, offer.clientMode,
        )
        services.notifier.info(UiText.of(CommonStrings.launching, instance.name))
    }

    /** Hands the launch off to the official Minecraft Launcher. */
    fun playWithMinecraftLauncher(
        instanceId: String,
        clientMode: ClientMode = ClientMode.DEFAULT,
        quickPlay: QuickPlay? = null,
    ) {
        val instance = services.instances.get(instanceId) ?: return
        services.officialLauncher.play(instanceId, clientMode, HandoffTarget.of(quickPlay))
        services.notifier.info(UiText.of(OfficialLauncherUiStrings.preparing, instance.name))
    }

    /** Launches the pending instance through the official Minecraft Launcher. */
    fun usePendingLaunchWithMinecraftLauncher() {
        // The pending values are copied before the fields are reset, so the handoff uses them.
        // With nothing pending, the call only closes the dialog.
        val launch = pendingLaunch
        val mode = pendingMode
        val quickPlay = pendingQuickPlay
        pendingLaunch = null
        pendingMode = ClientMode.DEFAULT
        pendingQuickPlay = null
        microsoftSignInVisible = false
        launch?.let { playWithMinecraftLauncher(it, mode, quickPlay) }
    }

    fun signInAllavel() {
        // A repeated call while a sign-in is running is ignored, so only one sign-in job exists at
        // a time.
        if (allavelSignInInProgress) return
        allavelSignInInProgress = true
        // Kept so cancelAllavelSignIn can stop the flow.
        allavelJob = scope.launch {
            try {
                // The sign-in gets a way to open URLs on the desktop. The greeting uses the name,
                // then the email, then the user id, whichever is first non-null.
                val user = services.allavel.signIn(DesktopIntegration::openUrl)
                services.notifier.info(
                    UiText.of(AccountStrings.allavelSignedIn, user.name ?: user.email ?: user.userId),
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                services.notifier.error(e.toUiText())
            } finally {
                // Runs on success, failure and cancellation, so the flag cannot stay stuck on.
                allavelSignInInProgress = false
            }
        }
    }

    /**
     * The flag is cleared at once rather than waiting for the cancelled job's finally block to
     * run.
     */
    fun cancelAllavelSignIn() {
        allavelJob?.cancel()
        allavelSignInInProgress = false
    }

    fun signOutAllavel() {
        // Sign-out runs on the same scope but does not touch the in-progress flag.
        scope.launch {
            services.allavel.signOut()
            services.notifier.info(UiText.of(AccountStrings.allavelSignedOut))
        }
    }
}
