package com.allavel.launcher

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LauncherSlf4jProvider
import com.allavel.launcher.core.StartupTrace
import com.allavel.launcher.core.StartupWarmup
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.core.platform.UrlSchemeRegistration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.features.shortcuts.keyboardShortcuts
import com.allavel.launcher.features.library.InstanceListing
import com.allavel.launcher.features.library.launchLinks
import com.allavel.launcher.features.modules.syncModuleSections
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.window.AwtWindowChrome
import com.allavel.launcher.ui.window.TitleBarMode
import com.allavel.launcher.ui.window.TitleBarStrings
import com.allavel.launcher.ui.window.WindowChrome

import java.awt.Desktop
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.swing.SwingUtilities

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

const val LOG_DIR_PROPERTY = "allavel.logDir"

fun main(args: Array<String>) {
    // Baseline for the startup trace timeline.
    StartupTrace.mark("main entered")

    // Starts preparing the window icon and the tray probe before the setup below.
    val warm = StartupWarmup.begin()

    val paths = LauncherPaths(LauncherPaths.defaultRoot())
    // Exposes the log directory to the logging setup.
    System.setProperty(LOG_DIR_PROPERTY, paths.logs.toAbsolutePath().toString())

    // Installs the launcher's own SLF4J provider unless the environment chose one.
    if (System.getProperty("slf4j.provider") == null) {
        // SLF4J reads this property only once, when it first binds, so it must be set before any
        // logger is created.
        System.setProperty("slf4j.provider", LauncherSlf4jProvider::class.java.name)
        System.setProperty("slf4j.internal.verbosity", "WARN")
    }

    // Command-line listing requests are handled before any launcher state is touched;
    // the process exits with their status.
    InstanceListing.runIfRequested(
        args.toList(), paths.root, PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8), System.err
    )?.let(::exitProcess)

    // Directories are created only after a listing request has been ruled out, so a listing run
    // leaves the data directory untouched.
    paths.ensureCreated()
    StartupTrace.mark("paths ready")

    val log = LoggerFactory.getLogger("com.allavel.launcher.Main")
    // Installed after logging is ready so that uncaught errors from every thread can be logged.
    Thread.setDefaultUncaughtExceptionHandler(FatalErrors::uncaught)
    StartupTrace.mark("logging ready")
    log.info("{} {} starting (data dir {}, java {})", "Acme Play", AppInfo.version, paths.root, System.getProperty("java.version"))

    // One launcher instance per data directory: a second launch forwards its arguments
    // to the running one and exits.
    val result = SingleInstance.acquire(paths.root, args.toList())
    // exitProcess never returns, so only the primary instance gets past this block.
    if (result !is SingleInstance.Result.Primary) {
        if (result is SingleInstance.Result.Failed) {
            log.error(result.reason)
            System.err.println(result.reason)
            exitProcess(1)
        } else {
            log.info("Another launcher is running; forwarded arguments and exiting")
            exitProcess(0)
        }
    }
    // Smart cast: at this point the result can only be Primary.
    val single = result.instance
    StartupTrace.mark("single instance acquired")

    val services = AppServices(paths)
    StartupTrace.mark("AppServices constructed")
    services.startEarlyServices()
    StartupTrace.mark("early services started")
    log.info("Platform {} {} {}; embedded browser {}", services.platform.os, services.platform.arch,
        services.platform.osVersion, if (services.embeddedBrowser) "available" else "off (sign-in uses a code, the Cloud panel opens in the browser)")
    // Lets the update service exit the whole application; teardown runs on the
    // event-dispatch thread.
    services.updates.exitApp = {
        SwingUtilities.invokeLater {
            services.close()
            single.close()
            exitProcess(0)
        }
    }

    // Registers the URL scheme for packaged installs, off the main thread.
    thread(name = "url-scheme-registration", isDaemon = true) {
        UrlSchemeRegistration.registerIfPackaged()
    }

    // Requests to bring the main window to the front.
    val focusRequests = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 4)

    // Counted down once the window has shown its first frame.
    val firstFrame = CountDownLatch(1)

    // Each step is wrapped on its own, so one failure is logged and the later steps still run.
    thread(name = "startup-services", isDaemon = true) {
        // Listening starts first, so that arguments forwarded by a second launch are handled
        // during the rest of startup.
        runCatching { single.listen { forwarded ->
            services.launchLinks.dispatchArgs(forwarded, services.deepLinks)
            focusRequests.tryEmit(Unit)
        } }.onFailure { log.error("Listening for other launcher processes failed", it) }
        // Only the access matters here. A failure is logged and startup continues without the
        // registry.
        runCatching { services.modules }
            .onFailure { log.error("Loading the module registry failed", it) }
        runCatching { services.startAccountServices() }
            .onFailure { log.error("Starting the account services failed", it) }
        // Without arguments, the deferred services wait up to 3 s for the first frame.
        if (args.isEmpty()) firstFrame.await(3, TimeUnit.SECONDS)
        runCatching { services.startDeferredServices() }
            .onFailure { log.error("Starting the background services failed", it) }
        StartupTrace.mark("background services started")
        StartupWarmup.pruneArchives()

        // Links opened by the OS while the launcher runs arrive through the open-URI handler.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
            Desktop.getDesktop().setOpenURIHandler { event ->
                services.deepLinks.dispatch(event.uri.toString())
                focusRequests.tryEmit(Unit)
            }
        }

        // Links passed on the command line.
        services.launchLinks.dispatchArgs(args.toList(), services.deepLinks)
    }

    // Blocks until the warmup started at the top of main has produced the icon and the tray probe.
    val icon = warm.icon.get()
    val traySupported = warm.traySupported.get()
    // Local servers only come into play when a servers directory exists.
    val serversStarted = Files.isDirectory(paths.root.resolve("servers"))
    if (serversStarted) {
        services.scope.launch {
            // The 3 s delay keeps local server startup out of the window's first moments.
            delay(3_000)
            runCatching { services.hosting.local.startMarked() }
                .onFailure { log.warn("Starting servers with the launcher failed", it) }
        }
    }
    log.info("System tray {}", if (traySupported) "available" else "not available (hide to tray falls back to minimize)")
    StartupTrace.mark("entering application{}")
    // Leaving the application block ends the JVM, so quit must have closed everything before
    // exitApplication runs.
    application(exitProcessOnExit = true) {
        StartupTrace.mark("application{} started")
        // Window exceptions go to the fatal error handler.
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides FatalErrors.windowExceptionHandlerFactory) {
        val state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1280.dp, 820.dp))
        // Kept across recompositions. The module sections are synced once, when the navigator is
        // created.
        val navigator = remember { Navigator(FeatureRegistry.features(services)).also { syncModuleSections(it, services.modules) } }
        val shell = remember { ShellController(services, services.scope) }
        val launchWindow = remember { LaunchWindowPolicy() }
        val windowVisibleState = remember { mutableStateOf(true) }
        var windowVisible by windowVisibleState
        // The tray is only added once this is set, or while the window is hidden.
        val trayReadyState = remember { mutableStateOf(false) }
        val trayReady by trayReadyState
        val settings by services.settings.state.collectAsState()
        val instances by services.instances.state.collectAsState()
        LaunchedEffect(Unit) { watchPendingChecks(services, launchWindow, focusRequests, windowVisibleState) }

        LaunchedEffect(Unit) {
            watchRunningSessions(services, launchWindow, traySupported, state, focusRequests, log, windowVisibleState, single,
                this@application)
        }

        // Tray menu: open, play entries for the five most recent instances, and quit.
        // A play shows the window first when a sign-in may be needed.
        if (traySupported && settings.isEnabled(BetaFeature.TRAY) && (trayReady || !windowVisible)) {
            val language = settings.language.resolve()
            val recent = remember(instances) { services.instances.recent(5) }
            Tray(
                icon = icon!!,
                tooltip = "Acme Play",
                onAction = { showMainWindow(launchWindow, focusRequests) { windowVisible = it } },
                menu = {
                    Item(TrayStrings.open.resolve(language)) { showMainWindow(launchWindow, focusRequests) { windowVisible = it } }
                    if (recent.isNotEmpty()) {
                        Separator()
                        for (instance in recent) {
                            Item(TrayStrings.play.resolve(language, instance.name)) {
                                // The window is brought forward unless direct sign-in is used and
                                // a Microsoft account is active, so any sign-in prompt is visible.
                                if (services.settings.current.signInMethod != SignInMethod.DIRECT || services.microsoft.active == null) showMainWindow(launchWindow, focusRequests) { windowVisible = it }
                                shell.play(instance.id)
                            }
                        }
                    }
                    Separator()
                    Item(TrayStrings.quit.resolve(language)) { quit(services, single, this@application::exitApplication) }
                },
            )
        }

        // Title bar mode from the OS, the settings toggle and the allavel.titleBar property.
        val titleBarMode = TitleBarMode.select(Platform.current.os, settings.useSystemTitleBar, System.getProperty("allavel.titleBar"))
        // Held outside the key block so the key handler always sees the chrome that is currently
        // installed. It is null before install and after disposal.
        val chromeState = remember { mutableStateOf<AwtWindowChrome?>(null) }
        val chrome by chromeState
        // A new title bar mode recreates the window, because AWT does not allow the decoration of
        // a displayable frame to change.
        key(titleBarMode) {
        Window(
            onCloseRequest = { closeWindow(traySupported, serversStarted, services, log, settings, single, this@application::exitApplication) { windowVisible = it } },
            state = state,
            visible = windowVisible,
            title = "Acme Play",
            icon = icon,
            undecorated = titleBarMode == TitleBarMode.UNDECORATED,
            onPreviewKeyEvent = { event -> previewKeyEvent(services, chrome, event) },
            onKeyEvent = { event -> keyEvent(services, event) },
        ) {
            // These listeners and marks are added only while startup tracing is on.
            if (StartupTrace.on) {
                remember {
                    StartupTrace.mark(if (window.isShowing) "window content composing (shown)" else "window content composing (not shown)")
                    window.addWindowListener(StartupWindowListener())
                }
            }
            val resolvedChrome = remember {
                AwtWindowChrome(titleBarMode, window, state) { closeWindow(traySupported, serversStarted, services, log, settings, single, this@application::exitApplication) { windowVisible = it } }
            }
            val language = settings.language.resolve()
            DisposableEffect(resolvedChrome) {
                // Entering full screen shows a hint notification.
                resolvedChrome.onFullscreen = { on -> if (on) services.notifier.info(UiText.of(TitleBarStrings.fullScreenHint)) }
                resolvedChrome.install("${TitleBarStrings.fullScreen.resolve(language)}\tF11")
                chromeState.value = resolvedChrome
                // Clearing chrome on dispose stops key events from reaching a chrome that has
                // already been torn down.
                WindowChromeDisposable(resolvedChrome, chromeState)
            }
            LaunchedEffect(language) { updateFullScreenMenuText(resolvedChrome, language) }
            LaunchedEffect(Unit) { watchFocusRequests(this@Window, focusRequests, launchWindow, state, windowVisibleState) }
            // Releases the first-frame latch and readies the tray once the window has painted.
            LaunchedEffect(Unit) { awaitFirstFrame(this@Window, firstFrame, trayReadyState) }
            LauncherRoot(services, navigator, shell, chrome = resolvedChrome)
        }
        }
        }
    }
}

/** Shows the main window after a user restore and requests focus for it. */
internal fun showMainWindow(
    launchWindow: LaunchWindowPolicy,
    focusRequests: MutableSharedFlow<Unit>,
    onWindowVisible: (Boolean) -> Unit,
) {
    launchWindow.userRestored()
    onWindowVisible(true)
    focusRequests.tryEmit(Unit)
}

/** Hides the window to the tray while a local server runs and should keep running;
 *  otherwise quits. */
private fun closeWindow(traySupported: Boolean, serversStarted: Boolean, services: AppServices, log: Logger, settings: LauncherSettings, single: SingleInstance, exitApplication: () -> Unit, onWindowVisible: (Boolean) -> Unit) {
    // The window hides only when all of these hold: the tray can be shown, servers were started
    // with the launcher, they are not set to stop on quit, and one is still running.
    val keep = traySupported && settings.isEnabled(BetaFeature.TRAY) && serversStarted &&
        !services.hosting.settings.current.stopServersOnQuit && services.hosting.local.anyActive()
    if (keep) {
        log.info("Window closed while a local server runs; staying in the tray")
        onWindowVisible(false)
    } else quit(services, single, exitApplication)
}

/** Closes the services and the single-instance lock, then exits the application. */
internal fun quit(services: AppServices, single: SingleInstance, exitApplication: () -> Unit) {
    // Same order as the update exit: services first, then the lock, then the exit.
    services.close()
    single.close()
    exitApplication()
}

// F11 without modifiers toggles fullscreen and is consumed (returns true); every other key goes
// on to the keyboard-shortcut handler.
private fun previewKeyEvent(services: AppServices, chrome: WindowChrome?, event: KeyEvent): Boolean {
    // Only KeyDown is matched, so the release of F11 falls through to the shortcut handler.
    return if (event.key == Key.F11 &&
        event.type == KeyEventType.KeyDown &&
        !event.isCtrlPressed && !event.isAltPressed &&
        !event.isShiftPressed && !event.isMetaPressed
    ) {
        // The key is consumed even when no chrome is set and nothing toggles.
        chrome?.toggleFullscreen()
        true
    } else {
        services.keyboardShortcuts.onPreviewKey(event)
    }
}

/**
 * Routes key events to the app's keyboard shortcuts. onKey's result is returned unchanged, so the
 * shortcuts decide whether the event counts as handled.
 */
private fun keyEvent(services: AppServices, event: KeyEvent): Boolean = services.keyboardShortcuts.onKey(event)
