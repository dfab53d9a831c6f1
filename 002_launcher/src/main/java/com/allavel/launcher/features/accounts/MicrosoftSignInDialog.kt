/*
 * Runs Microsoft sign-in as a small state machine: the current SignInStep, the method last tried
 * and the running Job are remembered composition state. startCode and startWindow each cancel the
 * previous job, record the method, show Requesting and launch a coroutine in the dialog's scope.
 * The window path's endings are turned into a SignInOutcome by windowOutcome: success finishes,
 * UseCode keeps the reason and moves on to the code path, WindowClosed returns to Choose, and
 * other errors become the Failed step. A successful sign-in posts a notice and closes with true,
 * while Cancel or dismissal cancels the job and closes with false. CodeStep and EngineStep draw
 * the device-code and web-engine steps.
 */
package com.allavel.launcher.features.accounts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.webview.WebEngine
import com.allavel.launcher.core.webview.WebEngineState
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.icons.AllavelIcons
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Microsoft sign-in: the in-launcher window (embedded web engine) or a device code entered in
 * the user's own browser. [onClose] is told whether an account was signed in. [onLaunchVanilla],
 * when set (a launch is waiting on this sign-in), offers handing that launch to the official
 * Minecraft Launcher instead.
 */
@Composable
fun MicrosoftSignInDialog(
    onClose: (signedIn: Boolean) -> Unit,
    onLaunchVanilla: (() -> Unit)? = null,
) {
    // The app services supply the Microsoft client, the web engine and the notifier used below.
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // The window title is read once here, because windowOutcome runs in a coroutine outside
    // composition.
    val windowTitle = AccountStrings.msTitle()
    // Remembered without keys, so the available methods are worked out once per dialog and later
    // changes to the two inputs are not picked up while it is open.
    val methods = remember { SignInMethods.available(services.microsoft.usesApprovedApp, services.embeddedBrowser) }
    // Starts at Choose; the LaunchedEffect below may replace it at once.
    var step by remember { mutableStateOf<SignInStep>(SignInStep.Choose) }
    // Why the window could not be used, shown above the code that replaces it.
    var fallback by remember { mutableStateOf<UiText?>(null) }
    // Set through the onWindowOpened callback and reset by each startWindow; it only switches the
    // WindowOpen text from opening to waiting.
    var windowShown by remember { mutableStateOf(false) }
    // Decides what Try again and the Failed step's code link do; it defaults to CODE.
    var lastMethod by remember { mutableStateOf(SignInMethod.CODE) }
    // Holds the running sign-in so that a new start, Cancel or the vanilla hand-off can cancel it.
    var job by remember { mutableStateOf<Job?>(null) }

    // Posts the success notice with the account name, then closes with true.
    val finish: (MicrosoftAccount) -> Unit = { account ->
        services.notifier.info(UiText.of(AccountStrings.msSuccess, account.name))
        onClose(true)
    }

    // startCode does not clear fallback, so a reason left by a failed window attempt stays shown
    // above the code.
    fun startCode() {
        // When called from the window job's UseCode branch, this cancels that job, which has
        // nothing left to run; the new job replaces it.
        job?.cancel()
        lastMethod = SignInMethod.CODE
        step = SignInStep.Requesting
        // The job is launched in the dialog's scope, not inside the previous job, so cancelling
        // the old one leaves this one running.
        job = scope.launch {
            try {
                // signInOutcome calls the lambda when the device code arrives, which switches to
                // ShowCode, and returns the account once the user has entered it.
                val account = signInOutcome(services.microsoft) { code -> step = SignInStep.ShowCode(code) }
                finish(account)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled job stops and is never shown as a
                // failure.
                throw e
            } catch (e: Exception) {
                // Any other error becomes the Failed step with its text.
                step = SignInStep.Failed(e.toUiText())
            }
        }
    }

    fun startWindow() {
        job?.cancel()
        lastMethod = SignInMethod.WINDOW
        // The window path clears any earlier fallback reason and the opened flag so neither
        // carries over from a previous attempt.
        fallback = null
        windowShown = false
        step = SignInStep.Requesting
        job = scope.launch {
            // The step setter is passed in so the window path can set its own steps while it runs.
            when (val outcome = windowOutcome(services, windowTitle, { step = it }, { windowShown = true })) {
                is SignInOutcome.SignedIn -> finish(outcome.account)
                is SignInOutcome.UseCode -> {
                    // The reason is kept for the ShowCode step, which shows it and hides the link
                    // back to the window.
                    fallback = outcome.reason
                    // The code path starts at once, with no return to Choose.
                    startCode()
                }
                // A window the user closed returns to Choose without an error.
                SignInOutcome.WindowClosed -> step = SignInStep.Choose
                is SignInOutcome.Failed -> step = SignInStep.Failed(outcome.error)
            }
        }
    }

    // With a single method there is nothing to choose: it starts at once.
    LaunchedEffect(Unit) {
        // A null result leaves the Choose step showing.
        when (SignInMethods.initial(methods)) {
            SignInMethod.CODE -> startCode()
            SignInMethod.WINDOW -> startWindow()
            null -> Unit
        }
    }

    // close serves both outside dismissal and the Cancel button: it stops any running sign-in,
    // then reports false.
    val close: () -> Unit = {
        job?.cancel()
        onClose(false)
    }

    AlertDialog(
        onDismissRequest = close,
        icon = { Image(imageVector = AllavelIcons.microsoft, contentDescription = null, modifier = Modifier.size(28.dp)) },
        title = { Text(AccountStrings.msTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The step is copied into s so the ShowCode and Failed branches can read their
                // data through a smart cast.
                when (val s = step) {
                    SignInStep.Choose -> {
                        Text(AccountStrings.msIntro(), style = MaterialTheme.typography.bodyMedium)
                        Text(AccountStrings.msWindowHint(), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Both buttons on this step start their method directly; each start
                        // cancels any earlier job.
                        Button(onClick = { startWindow() }, modifier = Modifier.fillMaxWidth()) {
                            Image(imageVector = AllavelIcons.microsoft, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(AccountStrings.msSignInWindow())
                        }
                        Text(AccountStrings.msCodeHint(), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedButton(onClick = { startCode() }, modifier = Modifier.fillMaxWidth()) {
                            Text(AccountStrings.msUseCode())
                        }
                    }
                    // Shown until the code or the window path sets the next step.
                    SignInStep.Requesting -> Busy(AccountStrings.msRequesting())
                    is SignInStep.ShowCode -> {
                        // The reason appears only after the window could not be used.
                        fallback?.let {
                            Text(AccountStrings.msWindowFallback(it.text()), color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // When the window is not offered at all, a hint explains that the code is
                        // the only way.
                        if (SignInMethod.WINDOW !in methods) {
                            Text(AccountStrings.msCodeOnlyHint(), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // The user code and verification URI both come from the device code held
                        // by the ShowCode step.
                        CodeStep(s.code.userCode, s.code.verificationUri)
                        // The link back to the window appears only if the window is offered and
                        // has not just failed to open, which fallback being null shows.
                        if (SignInMethod.WINDOW in methods && fallback == null) {
                            TextButton(onClick = { startWindow() }) { Text(AccountStrings.msUseWindow()) }
                        }
                    }
                    SignInStep.Engine -> {
                        // While the web engine is being set up, the user can still switch to the
                        // code.
                        EngineStep(services.webEngine)
                        TextButton(onClick = { startCode() }) { Text(AccountStrings.msUseCode()) }
                    }
                    SignInStep.WindowOpen -> {
                        // For example, before onWindowOpened fires the opening text shows;
                        // afterwards the waiting text shows.
                        Busy(if (windowShown) AccountStrings.msWindowWaiting() else AccountStrings.msWindowOpening())
                        TextButton(onClick = { startCode() }) { Text(AccountStrings.msUseCode()) }
                    }
                    // Verifying gets only a spinner, with no way to switch method.
                    SignInStep.Verifying -> Busy(AccountStrings.msVerifying())
                    is SignInStep.Failed -> {
                        // The error text comes from the Failed step.
                        Text(s.error.text(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        // The code link is offered only when the window attempt failed; a failed
                        // code attempt gets only Try again.
                        if (lastMethod == SignInMethod.WINDOW) {
                            TextButton(onClick = { startCode() }) { Text(AccountStrings.msUseCode()) }
                        }
                    }
                }
                // When a launch is waiting, every step offers the official launcher; this cancels
                // the sign-in and calls onLaunchVanilla, not onClose.
                if (onLaunchVanilla != null) {
                    TextButton(onClick = { job?.cancel(); onLaunchVanilla() }) {
                        Text(OfficialLauncherUiStrings.useLauncherInstead())
                    }
                }
            }
        },
        confirmButton = {
            if (step is SignInStep.Failed) {
                // Try again repeats whichever method was tried last.
                Button(onClick = { if (lastMethod == SignInMethod.WINDOW) startWindow() else startCode() }) {
                    Text(AccountStrings.msTryAgain())
                }
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(CommonStrings.cancel()) } },
    )
}

/** Runs the window sign-in and turns its ways of ending into a [SignInOutcome]. */
private suspend fun windowOutcome(
    services: AppServices,
    windowTitle: String,
    onStep: (SignInStep) -> Unit,
    onWindowOpened: () -> Unit,
): SignInOutcome = try {
    // A returned account becomes SignedIn.
    SignInOutcome.SignedIn(signInWithBrowserOutcome(services.webEngine, services.microsoft, windowTitle, onStep, onWindowOpened))
} catch (e: LoginWindowUnavailableException) {
    // A window that cannot be used carries its reason to the code fallback.
    SignInOutcome.UseCode(e.reason)
} catch (e: LoginWindowClosedException) {
    // The user closing the window is told apart from a failure.
    SignInOutcome.WindowClosed
} catch (e: CancellationException) {
    // Rethrown so the job ends as cancelled instead of becoming Failed.
    throw e
} catch (e: Exception) {
    // Any other error becomes Failed with its text.
    SignInOutcome.Failed(e.toUiText())
}

@Composable
private fun Busy(text: String) {
    // A small spinner followed by the text, used for every waiting state.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The device code and where to enter it, while Microsoft waits for the user. */
@Composable
private fun CodeStep(userCode: String, verificationUri: String) {
    // Remembered per CodeStep; each click of copy-and-open sets it again, to true only if openUrl
    // threw.
    var openFailed by remember { mutableStateOf(false) }
    Text(AccountStrings.msStep1(), style = MaterialTheme.typography.bodyMedium)
    // The URI can be selected, so the user can copy it by hand if opening fails.
    SelectionContainer { Text(verificationUri, color = MaterialTheme.colorScheme.primary) }
    Text(AccountStrings.msStep2(), style = MaterialTheme.typography.bodyMedium)
    SelectionContainer {
        // The code can also be selected, besides the copy buttons below.
        Text(userCode, style = MaterialTheme.typography.headlineMedium, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
    }
    // The code is copied before the browser is opened, so it is on the clipboard even if opening
    // fails.
    Button(
        onClick = {
            DesktopIntegration.copyToClipboard(userCode)
            openFailed = runCatching { DesktopIntegration.openUrl(verificationUri) }.isFailure
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(imageVector = Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(AccountStrings.msCopyAndOpen())
    }
    // This button only copies the code and never opens the browser.
    OutlinedButton(onClick = { DesktopIntegration.copyToClipboard(userCode) }, modifier = Modifier.fillMaxWidth()) {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(AccountStrings.msCopyCode())
    }
    // The error repeats the URI so the user can open it by hand.
    if (openFailed) {
        Text(AccountStrings.msOpenFailed(verificationUri), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The waiting spinner stays for the whole step, because completion comes through the sign-in
    // job, not this composable.
    Busy(AccountStrings.msWaiting())
}

/** Setting up the embedded web engine before the window can open: download, install, start. */
@Composable
private fun EngineStep(engine: WebEngine) {
    // collectAsState recomposes this step on each engine state change.
    val state by engine.state.collectAsState()
    when (val s = state) {
        is WebEngineState.NotInstalled -> {
            // This hint appears only while the engine is not installed.
            Text(WebEngineStrings.setupVerified(), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // partialBytes above 0 means an earlier download stopped partway, so the label offers
            // a resume with both sizes; at 0 it offers a plain download.
            Button(onClick = { engine.download() }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (s.partialBytes > 0) WebEngineStrings.resumeDownload(Formatters.bytes(s.partialBytes), Formatters.bytes(s.totalBytes))
                    else WebEngineStrings.download(),
                )
            }
        }
        is WebEngineState.Downloading -> {
            // Shows the bytes downloaded so far against the total, then a bar driven by fraction.
            Text(WebEngineStrings.downloading(Formatters.bytes(s.downloaded), Formatters.bytes(s.total)),
                style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(progress = { s.fraction }, modifier = Modifier.fillMaxWidth())
            // Cancelling the download is left to the engine.
            TextButton(onClick = { engine.cancelDownload() }) { Text(CommonStrings.cancel()) }
        }
        WebEngineState.Extracting -> Busy(WebEngineStrings.extracting())
        // Installed, Starting and Ready all show the same starting text.
        WebEngineState.Installed, WebEngineState.Starting, WebEngineState.Ready -> Busy(WebEngineStrings.starting())
        is WebEngineState.Failed -> Text(WebEngineStrings.failed(s.message.text()), color = MaterialTheme.colorScheme.error)
        // RestartRequired and Unsupported show only their text, with no button.
        WebEngineState.RestartRequired -> Text(WebEngineStrings.restartRequired())
        WebEngineState.Unsupported -> Text(WebEngineStrings.unsupported())
    }
}
