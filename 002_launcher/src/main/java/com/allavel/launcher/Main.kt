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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.LauncherSlf4jProvider
import com.allavel.launcher.core.StartupTrace
import com.allavel.launcher.core.StartupWarmup
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.core.platform.UrlSchemeRegistration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.FeatureRegistry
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
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/** System property that tells the logger where the launcher's log directory is. */
const val LOG_DIR_PROPERTY = "allavel.logDir"

/**
 * Launcher entry point.
 *
 * If the launcher is already running, this invocation forwards its arguments to that process
 * and exits instead of opening another window.
 */
fun main(args: Array<String>) {
    StartupTrace.mark("main entered")

    // Starts the background warm-up (window icon, tray probe) before anything else.
    val warm = StartupWarmup.begin()

    val paths = LauncherPaths(LauncherPaths.defaultRoot())

    // Point the logger at the data directory before anything logs.
    System.setProperty(LOG_DIR_PROPERTY, paths.logs.toAbsolutePath().toString())

    // Select the launcher's slf4j provider unless one was chosen explicitly.
    if (System.getProperty("slf4j.provider") == null) {
        // slf4j picks its provider when the first logger is created, so this must run before any
        // getLogger call. A provider set on the command line is left alone.
        System.setProperty("slf4j.provider", LauncherSlf4jProvider::class.java.name)
        System.setProperty("slf4j.internal.verbosity", "WARN")
    }

    // CLI subcommands run before the single-instance check and exit with their own status code.
    InstanceListing.runIfRequested(
        args.toList(),
        paths.root,
        PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8),
        System.err,
    )?.let { exitProcess(it) }

    // Runs after the CLI subcommands, which exit first, so a subcommand run never creates the data
    // directories.
    paths.ensureCreated()
    StartupTrace.mark("paths ready")
    val log = LoggerFactory.getLogger("com.allavel.launcher.Main")
    // Anything that escapes every handler still leaves a trace.
    Thread.setDefaultUncaughtExceptionHandler(FatalErrors::uncaught)
    StartupTrace.mark("logging ready")
    log.info(
        "{} {} starting (data dir {}, java {})",
        "Allavel Launcher", AppInfo.version, paths.root, System.getProperty("java.version"),
    )

    // Only the primary process continues. A forwarding process exits with 0, and a failure to
    // acquire exits with 1.
    when (val single = SingleInstance.acquire(paths.root, args.toList())) {
        SingleInstance.Result.Forwarded -> {
            log.info("Another launcher is running; forwarded arguments and exiting")
            exitProcess(0)
        }
        is SingleInstance.Result.Failed -> {
            log.error(single.reason)
            // Also written to stderr, since the process exits before any window could show the
            // reason.
            System.err.println(single.reason)
            exitProcess(1)
        }
        is SingleInstance.Result.Primary -> {
            val instance = single.instance
            StartupTrace.mark("single instance acquired")
            val services = AppServices(paths)
            StartupTrace.mark("AppServices constructed")
            services.startEarlyServices()
            StartupTrace.mark("early services started")
            log.info(
                "Platform {} {} {}; embedded browser {}",
                services.platform.os,
                services.platform.arch,
                services.platform.osVersion,
                if (services.embeddedBrowser) "available"
                else "off (sign-in uses a code, the Cloud panel opens in the browser)",
            )

            // The updater can call this from any thread. The shutdown is queued onto the EDT, and
            // the process ends right after services and the instance handle are closed.
            services.updates.setExitApp {
                // Shut down on the EDT, then end the process.
                SwingUtilities.invokeLater {
                    services.close()
                    instance.close()
                    exitProcess(0)
                }
            }

            // Registers the OS URL scheme off the startup path; a no-op outside a packaged build.
            thread(name = "url-scheme-registration", isDaemon = true) {
                UrlSchemeRegistration.registerIfPackaged()
            }

            // Requests to bring the window to the front; the replayed value keeps a request made
            // before the window collects.
            val focusRequests = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 4)

            // Counted down once the window has drawn its first frame.
            val firstFrame = CountDownLatch(1)

            // The remaining startup work runs on one background thread; each step is logged and
            // survived on failure.
            thread(name = "startup-services", isDaemon = true) {
                try {
                    // Arguments forwarded by other launcher processes.
                    instance.listen { forwarded ->
                        services.launchLinks.dispatchArgs(forwarded, services.deepLinks)
                        // With replay 1 plus 4 extra slots, tryEmit never suspends. A request made
                        // before the window starts collecting is kept for it; further requests
                        // beyond the buffer are dropped.
                        focusRequests.tryEmit(Unit)
                    }
                } catch (t: Throwable) {
                    log.error("Listening for other launcher processes failed", t)
                }
                try {
                    // The value is discarded. Reading it here makes the registry load on this
                    // thread, where a failure is only logged.
                    services.modules
                } catch (t: Throwable) {
                    log.error("Loading the module registry failed", t)
                }
                try {
                    services.startAccountServices()
                } catch (t: Throwable) {
                    log.error("Starting the account services failed", t)
                }
                // A start without arguments waits up to three seconds for the first frame.
                if (args.isEmpty()) firstFrame.await(3, java.util.concurrent.TimeUnit.SECONDS)
                // The wait above is capped at three seconds, so deferred services still start when
                // the window never draws a frame. A start with arguments skips the wait so its
                // launch links are handled without delay.
                try {
                    services.startDeferredServices()
                } catch (t: Throwable) {
                    log.error("Starting the background services failed", t)
                }
                StartupTrace.mark("background services started")
                StartupWarmup.pruneArchives()
                // URIs the OS hands to the running launcher.
                if (java.awt.Desktop.isDesktopSupported() &&
                    java.awt.Desktop.getDesktop()
                        .isSupported(java.awt.Desktop.Action.APP_OPEN_URI)
                ) {
                    java.awt.Desktop.getDesktop().setOpenURIHandler { event ->
                        services.deepLinks.dispatch(event.uri.toString())
                        focusRequests.tryEmit(Unit)
                    }
                }
                // The launch links this process was started with.
                services.launchLinks.dispatchArgs(args.toList(), services.deepLinks)
            }

            // The icon comes from the warm-up started at the top of main, and its loading
            // overlapped with the startup work above.
            val icon = warm.icon.get()

            val traySupported = warm.traySupported.get()

            // Checked once at startup. A servers directory created later is only seen on the next
            // start, both for starting marked servers and for keeping the launcher in the tray.
            val serversStarted = java.nio.file.Files.isDirectory(paths.root.resolve("servers"))

            // Local servers marked to start with the launcher come up a few seconds after startup.
            if (serversStarted) {
                services.scope.launch {
                    // Waits three seconds so the window can come up before local servers start.
                    delay(3000)
                    try {
                        services.hosting.local.startMarked()
                    } catch (t: Throwable) {
                        log.warn("Starting servers with the launcher failed", t)
                    }
                }
            }
            log.info(
                "System tray {}",
                if (traySupported) "available" else "not available (hide to tray falls back to minimize)",
            )
            // Marks the point just before the Compose application takes over the main thread.
            StartupTrace.mark("entering application{}")
            application {
                StartupTrace.mark("application{} started")
                CompositionLocalProvider(
                    LocalWindowExceptionHandlerFactory provides FatalErrors.windowExceptionHandlerFactory,
                ) {
                    val windowState = rememberWindowState(
                        position = WindowPosition(Alignment.Center),
                        size = DpSize(1280.dp, 820.dp),
                    )

                    val navigator = remember {
                        Navigator(FeatureRegistry.features(services)).also { nav ->
                            // The rail's module sections are in place before the first frame.
                            syncModuleSections(nav, services.modules)
                        }
                    }
                    val shell = remember { ShellController(services, services.scope) }
                    val policy = remember { LaunchWindowPolicy() }
                    var visible by remember { mutableStateOf(true) }
                    // Set once the first frame is drawn; a visible window shows the tray only then.
                    var trayReady by remember { mutableStateOf(false) }
                    val settings by services.settings.state.collectAsState()
                    val instances by services.instances.state.collectAsState()

                    // Services and the instance handle are closed before the Compose application
                    // exits. The update-driven exit path closes them the same way.
                    fun quit() {
                        services.close()
                        instance.close()
                        exitApplication()
                    }

                    // While a server started by the launcher still runs, closing the window keeps
                    // the launcher in the tray.
                    fun closeWindow() {
                        // Every condition must hold to stay in the tray. Without a usable tray,
                        // with servers set to stop on quit, or with no active local server,
                        // closing the window quits.
                        val keep = traySupported && settings.isEnabled(BetaFeature.TRAY) && serversStarted &&
                            !services.hosting.settings.current.stopServersOnQuit &&
                            services.hosting.local.anyActive()
                        if (keep) {
                            log.info("Window closed while a local server runs; staying in the tray")
                            visible = false
                        } else {
                            quit()
                        }
                    }

                    fun show() {
                        policy.userRestored()
                        visible = true
                        focusRequests.tryEmit(Unit)
                    }

                    LaunchedEffect(Unit) {
                        // Brings the window back once the game it was hidden for has exited.
                        policy.awaitRestores(services) { show() }
                    }
                    LaunchedEffect(Unit) {
                        // Game launches move the window out of the way: into the tray when there is
                        // one, minimized otherwise, or the launcher quits.
                        policy.awaitLaunches(services) { action ->
                            when (action) {
                                // Without a tray there is no icon to reopen a hidden window from,
                                // so the window is minimized instead.
                                LaunchWindowPolicy.Action.HIDE ->
                                    if (traySupported) visible = false else windowState.isMinimized = true
                                LaunchWindowPolicy.Action.SHOW -> show()
                                LaunchWindowPolicy.Action.QUIT -> {
                                    log.info("Closing the launcher after a game launch")
                                    quit()
                                }
                            }
                        }
                    }
                    // The recent-instances list is rebuilt only when the instances change.
                    // Localized strings are baked into item labels at composition time.
                    if (traySupported && settings.isEnabled(BetaFeature.TRAY) && (trayReady || !visible)) {
                        // Resolved on each recomposition, so the tray labels follow a language
                        // change.
                        val language = settings.language.resolve()
                        // Recomputed only when the instances state changes. It lists at most five
                        // entries, and the menu skips its separator when there are none.
                        val recent = remember(instances) { services.instances.recent(5) }
                        Tray(
                            icon = icon!!,
                            tooltip = "Allavel Launcher",
                            onAction = ::show,
                            menu = {
                                Item(TrayStrings.open.resolve(language), onClick = ::show)
                                if (recent.isNotEmpty()) {
                                    Separator()
                                    // Each item captures the instance id. The sign-in check runs
                                    // at click time, so it sees the current settings and account.
                                    recent.forEach { inst ->
                                        Item(
                                            TrayStrings.play.resolve(language, inst.name),
                                            onClick = {
                                                // Sign-in other than a direct, active Microsoft account needs the window.
                                                val needsWindow =
                                                    services.settings.current.signInMethod != SignInMethod.DIRECT ||
                                                        services.microsoft.active == null
                                                if (needsWindow) show()
                                                shell.play(inst.id)
                                            },
                                        )
                                    }
                                }
                                Separator()
                                Item(TrayStrings.quit.resolve(language), onClick = ::quit)
                            },
                        )
                    }

                    // The allavel.titleBar system property is passed through as read and may be
                    // null when it is unset.
                    val titleBarMode = TitleBarMode.select(
                        Platform.current.os,
                        settings.useSystemTitleBar,
                        System.getProperty("allavel.titleBar"),
                    )

                    // The shell's window-control affordances. Null until the window's chrome is installed.
                    var chrome by remember { mutableStateOf<WindowChrome?>(null) }

                    // A different title-bar mode builds a new window.
                    key(titleBarMode) {
                        Window(
                            onCloseRequest = ::closeWindow,
                            state = windowState,
                            visible = visible,
                            title = "Allavel Launcher",
                            icon = icon,
                            undecorated = titleBarMode == TitleBarMode.UNDECORATED,
                            onPreviewKeyEvent = { event -> services.shortcuts.preview(event, chrome) },
                            onKeyEvent = { event -> services.shortcuts.handle(event) },
                        ) {
                            // Runs once per window composition and only when tracing is on, so the
                            // listener is added once per window.
                            if (StartupTrace.on) remember {
                                StartupTrace.mark(
                                    if (window.isShowing) "window content composing (shown)"
                                    else "window content composing (not shown)",
                                )
                                window.addWindowListener(object : WindowAdapter() {
                                    override fun windowOpened(e: WindowEvent) {
                                        StartupTrace.mark("window opened")
                                    }
                                })
                            }
                            // One window-control implementation per window; closing through it
                            // follows the same rules as the window's close button.
                            val windowChrome = remember {
                                // No remember keys: the key block above gives a new title-bar mode
                                // a new window, and with it a new chrome.
                                AwtWindowChrome(titleBarMode, window, windowState, ::closeWindow)
                            }
                            val language = settings.language.resolve()
                            DisposableEffect(windowChrome) {
                                windowChrome.setOnFullscreen { entered ->
                                    // Entered fullscreen: tell how to leave.
                                    if (entered) services.notifier.info(UiText.of(TitleBarStrings.fullScreenHint))
                                }
                                // The menu label carries the F11 shortcut after a tab, in the
                                // resolved language.
                                windowChrome.install(
                                    "${TitleBarStrings.fullScreen.resolve(language)}\tF11",
                                )
                                chrome = windowChrome
                                onDispose {
                                    windowChrome.uninstall()
                                    // Clears the shared reference only if it still points at this
                                    // chrome. A window built for a new title-bar mode may already
                                    // have installed its own, and that one must stay.
                                    if (chrome === windowChrome) chrome = null
                                }
                            }
                            // Runs again whenever the resolved language changes.
                            LaunchedEffect(language) {
                                // Relabels the chrome's controls after a language switch.
                                windowChrome.setLanguage(language)
                            }

                            LaunchedEffect(Unit) {
                                // Raises the window on every focus request.
                                focusRequests.collect {
                                    // A focus request counts as a user restore, so the launch
                                    // policy treats it the same as reopening from the tray.
                                    policy.userRestored()
                                    visible = true
                                    // Clears minimize as well as hidden, since a launch without a
                                    // tray only minimizes the window.
                                    windowState.isMinimized = false
                                    window.toFront()
                                }
                            }
                            LaunchedEffect(Unit) {
                                // After the first frame: release the deferred startup work and the tray.
                                withFrameNanos { }
                                firstFrame.countDown()
                                trayReady = true
                            }
                            LauncherRoot(services, navigator, shell, windowChrome = windowChrome)
                        }
                    }
                }
            }
        }
    }
}
