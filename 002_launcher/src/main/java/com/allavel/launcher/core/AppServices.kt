/*
 * Builds every long-lived launcher service in one object, wiring each to the shared coroutine
 * scope, HTTP client, downloader, settings and secret store in declaration order. Several services
 * get lambdas instead of values, so settings, beta flags and the later-built launch service are
 * read each time they are needed rather than at construction. A type-keyed registry hands out one
 * instance per feature service, while the module system and hosting are built lazily. Callers
 * start background work in three phases (early, account, deferred), and close tears it down.
 * runStartupSteps runs named steps so that one failure does not stop the rest.
 */
package com.allavel.launcher.core

import androidx.compose.runtime.staticCompositionLocalOf
import com.allavel.launcher.auth.allavel.AllavelAccount
import com.allavel.launcher.auth.allavel.AllavelApiClient
import com.allavel.launcher.auth.allavel.PresenceGame
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager
import com.allavel.launcher.auth.microsoft.MicrosoftAuthClient
import com.allavel.launcher.auth.microsoft.MsaClientId
import com.allavel.launcher.content.CurseForgeSource
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ModrinthSource
import com.allavel.launcher.content.asCatalog
import com.allavel.launcher.core.curseforge.CurseForgeApi
import com.allavel.launcher.core.inbox.Inbox
import com.allavel.launcher.core.inbox.InboxTasks
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.net.DownloadGovernor
import com.allavel.launcher.core.net.DownloadMirrors
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.Http
import com.allavel.launcher.core.net.ImageCache
import com.allavel.launcher.core.platform.EmbeddedBrowser
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.DownloadsWhilePlaying
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.KeychainSecretStore
import com.allavel.launcher.core.storage.LazySecretStore
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.update.LauncherUpdates
import com.allavel.launcher.core.update.RolloutHealthClient
import com.allavel.launcher.core.update.UpdateHealth
import com.allavel.launcher.core.webview.WebEngine
import com.allavel.launcher.game.AssetInstaller
import com.allavel.launcher.game.GameInstaller
import com.allavel.launcher.game.MojangVersionManifest
import com.allavel.launcher.game.VersionRepository
import com.allavel.launcher.game.client.AllavelClientInstaller
import com.allavel.launcher.game.client.ClientCatalog
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.launch.DedicatedGpu
import com.allavel.launcher.game.launch.DeferredPerfHooks
import com.allavel.launcher.game.launch.LaunchService
import com.allavel.launcher.game.launch.RegExeRegistry
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.game.launch.WindowsGpuPreferences
import com.allavel.launcher.game.loaders.FabricLikeInstaller
import com.allavel.launcher.game.loaders.ForgeLikeInstaller
import com.allavel.launcher.game.loaders.LoaderMetaApi
import com.allavel.launcher.game.official.OfficialLauncherService
import com.allavel.launcher.features.discord.DiscordPresenceService
import com.allavel.launcher.features.hosting.HostingService
import com.allavel.launcher.features.instancedata.InstanceDataStartup
import com.allavel.launcher.features.modules.ModuleManager
import com.allavel.launcher.features.aiassist.crashKb
import com.allavel.launcher.features.perf.perf
import com.allavel.launcher.features.playtime.PlaytimeService
import com.allavel.launcher.features.friends.FriendJoinRules
import com.allavel.launcher.features.ingame.inGame
import com.allavel.launcher.features.trending.Trending
import com.allavel.launcher.features.safety.safety
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.features.telemetry.UsageTelemetry
import com.allavel.launcher.instances.InstanceManager
import io.ktor.client.HttpClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Static local with no usable default: reading it in a composition that has no provided
 * AppServices throws at once instead of running with a missing root.
 */
val LocalAppServices = staticCompositionLocalOf<AppServices> { error("AppServices not provided") }

/**
 * The launcher's composition root: built once by main from the data directory's paths. Every
 * service is built from the project's own class; feature services are made by their callers
 * through [feature], one instance per type, on first use.
 */
class AppServices(val paths: LauncherPaths) {
    private val log = LoggerFactory.getLogger(AppServices::class.java)

    /** Warnings of the start-up steps that only log. */
    val startupLog: Logger = LoggerFactory.getLogger("com.allavel.launcher.Startup")

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; close cancels
     * this scope, which ends every job launched on it.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val platform: PlatformInfo = Platform.current
    val endpoints: Endpoints = Endpoints.fromSystemProperties()
    val embeddedBrowser: Boolean = EmbeddedBrowser.supportedOn(platform.os)
    val notifier = Notifier()
    val http: HttpClient = Http.createClient()
    val settings = SettingsRepository(paths.settingsFile)
    /**
     * The keychain store is only created by the lazy wrapper, so building AppServices does not
     * touch the keychain until a secret is first used.
     */
    val secrets: SecretStore = LazySecretStore { KeychainSecretStore.create(paths.root) }
    /**
     * The governor policy lambda runs on each call, not here, which is why it can read launcher
     * although launcher is declared further down. It returns null (no limit) unless the beta flag
     * is on and a session is Running; otherwise the cap is whilePlayingLimitKbps times 1024, for
     * example 500 giving 512000, and the pause flag is true only for PAUSE.
     */
    val downloader: Downloader = Downloader(
        http,
        // Quiet downloads while a game runs (THROTTLE_WHILE_PLAYING): a cap or a pause, as set in Performance.
        governor = DownloadGovernor(policy = {
            val perf = settings.current.performance
            if (!settings.current.isEnabled(BetaFeature.THROTTLE_WHILE_PLAYING) || launcher.sessions.value.values.none { it.state.value is RunState.Running }) null
            else DownloadGovernor.Policy(perf.whilePlayingLimitKbps * 1024L, perf.whilePlaying == DownloadsWhilePlaying.PAUSE)
        }),
        mirrors = DownloadMirrors {
            // The system property, when set, takes precedence over the mirror URL from Performance
            // settings; both are read again for every download.
            System.getProperty("allavel.mirror.baseUrl") ?: settings.current.performance.mirrorUrl
        },
    )
    val images = ImageCache(http, paths.cache.resolve("images"))
    /**
     * Whether the inbox is on and its language come from lambdas, so a settings change applies
     * without rebuilding the inbox.
     */
    val inbox = Inbox(
        paths.root.resolve("inbox.json"),
        enabled = { settings.current.isEnabled(BetaFeature.NOTIFICATION_INBOX) },
        language = { settings.current.language.resolve() },
    )
    /**
     * Background tasks report through the notifier and are also recorded into the inbox built just
     * above, so the inbox must exist first.
     */
    val tasks = BackgroundTasks(scope, notifier, InboxTasks.recorder(inbox))
    val deepLinks = DeepLinkRouter()
    val trash = Trash(paths.trash, paths.trash.resolve("index.json"))
    val clientCatalog = ClientCatalog.fromResources()
    /**
     * Whether the launcher's client is supported for an instance is decided by the catalog's
     * default, passed as a method reference.
     */
    val instances = InstanceManager(paths, trash, clientSupported = clientCatalog::defaultEnabled)
    /**
     * Uses the same updates directory as LauncherUpdates below; reporting is checked against the
     * setting on each use.
     */
    val updateHealth = UpdateHealth(
        http, "${endpoints.allavelApi}/v1/update-health", paths.root.resolve("updates"), AppInfo.version, platform.os,
        enabled = { settings.current.reportUpdateHealth },
    )
    /**
     * The rollout-health check reaches LauncherUpdates as a suspending function of version code
     * and commit, through the wrapper class.
     */
    val updates = LauncherUpdates(
        http, downloader, tasks, notifier, settings, platform, scope,
        updatesDir = paths.root.resolve("updates"), manifestUrl = "${endpoints.site}/download/latest.json",
        rolloutHealth = UpdatesHealthyReference(RolloutHealthClient(http, "${endpoints.allavelApi}/v1/rollout-health")),
    )
    val microsoft = MicrosoftAccountManager(
        MicrosoftAuthClient(http, MicrosoftClientIdLookup(MsaClientId)), secrets, paths.accountsFile,
    )
    val allavel = AllavelAccount(AllavelApiClient(http, endpoints.allavelApi), secrets, scope)
    val modrinth = ModrinthClient(http, endpoints.modrinth)
    /**
     * The proxy base URL is passed as a lambda, so the endpoint is resolved per request.
     */
    val curseforgeApi = CurseForgeApi(http) { endpoints.curseForgeProxy }
    /**
     * The web engine gets the platform check computed above as its enabled flag, so it stays off
     * where the embedded browser is unsupported.
     */
    val webEngine = WebEngine(
        paths.root.resolve("webengine"), downloader, platform, scope,
        logFile = paths.logs.resolve("chromium.log"), enabled = embeddedBrowser,
    )
    val versionManifest = MojangVersionManifest(http, paths)
    val loaderMeta = LoaderMetaApi(http)
    val javaRuntimes = JavaRuntimeManager(paths, platform, http, downloader)
    val clientInstaller = AllavelClientInstaller(paths, http, downloader, loaderMeta)
    val installer = GameInstaller(
        paths, platform, VersionRepository(paths, versionManifest, downloader), AssetInstaller(paths, downloader),
        javaRuntimes, downloader, FabricLikeInstaller(http, paths), ForgeLikeInstaller(http, paths, downloader),
    )
    val officialLauncher = OfficialLauncherService(
        scope, paths, platform, settings, instances, installer, clientCatalog, clientInstaller, downloader,
    )
    /**
     * Only Windows gets a registry-backed preference store; on every other OS the second argument
     * is null.
     */
    val dedicatedGpu = DedicatedGpu(
        platform.os,
        if (platform.os == OsFamily.WINDOWS) {
            WindowsGpuPreferences(RegExeRegistry(), paths.root.resolve("gpu-preferences.json"))
        } else null,
    )
    /**
     * perf and inGame are resolved inside lambdas, so those feature services are created on first
     * launch rather than while AppServices is being built.
     */
    val launcher = LaunchService(
        paths, platform, settings, instances, installer, javaRuntimes, microsoft, clientCatalog, clientInstaller, scope,
        perf = DeferredPerfHooks { perf }, bridge = { instance, gameDir -> inGame.prepare(instance, gameDir) },
        dedicatedGpu = dedicatedGpu,
    )
    val discord = DiscordPresenceService(scope, launcher, instances, settings, platform.os)
    /**
     * The backup, restore and trending hooks take this AppServices while it is still being
     * constructed; they only reach other services when content is updated or applied.
     */
    val content = InstanceContent(
        root = instances::gameDir, cacheDir = paths.cache, stagingDir = paths.tmp.resolve("content"),
        downloader = downloader, trash = trash, scope = scope, tasks = tasks,
        sources = listOf(ModrinthSource(modrinth), CurseForgeSource(curseforgeApi.asCatalog())),
        beforeUpdate = ContentBackupHandler(this)::invoke, beforeApply = ContentChangeRestorer(this)::invoke,
        afterApply = { Trending.of(this).onContentInstalled(it) },
    )

    /** The module system; its registry loads and its modules start on first use. */
    private val modulesLazy = lazy { ModuleManager(this).also { it.start() } }
    /**
     * Reading modules builds the manager and calls start once; close checks modulesLazy first so
     * shutdown never creates modules that were not used.
     */
    val modules: ModuleManager by modulesLazy
    val hosting: HostingService by lazy { HostingService(this) }

    /** True while at least one game started by the launcher runs. */
    val gamesRunning = MutableStateFlow(false)

    /**
     * Keyed by the service's class; values are cast back to the requested type in feature.
     */
    private val features = ConcurrentHashMap<KClass<*>, Any>()

    /** The one instance of a feature service of [type], made by [create] on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> feature(type: KClass<T>, create: () -> T): T = features.getOrPut(type) { create() } as T

    /**
     * Keys by T::class, so feature<Foo> { } and feature(Foo::class) { } share one entry.
     */
    inline fun <reified T : Any> feature(noinline create: () -> T): T = feature(T::class, create)

    /** Work that must be in place before the window opens. */
    fun startEarlyServices() {
        // These coroutines run concurrently on the scope and the method returns without waiting
        // for them.
        scope.launch { StaleCloneSweeper(this@AppServices)() }
        scope.launch { LegacyPlaytimeCleaner(this@AppServices)() }
        scope.launch { SessionStartReporter(this@AppServices)() }
        // Pruning is started directly rather than inside a launched coroutine.
        officialLauncher.startPruning()
    }

    /** Token refresh for the Microsoft accounts and the Allavel presence heartbeat. */
    fun startAccountServices() {
        // Refresh runs on the shared scope, so it stops when close cancels it.
        microsoft.startAutoRefresh(scope)
        allavel.restore()
        // The game lambda reads running games, sessions and settings each time it is called, so
        // the heartbeat always reports the current state; the pack is sent only while FRIEND_JOIN
        // is on.
        allavel.startPresence(
            runningGames = launcher.running,
            game = {
                PresenceGame.current(
                    launcher.running.value, launcher.sessions.value, instances::get,
                    shareServer = settings.current.shareServerWithFriends,
                    hosting = { inGame.hosting.hosted.value[it]?.address },
                    pack = { if (settings.current.isEnabled(BetaFeature.FRIEND_JOIN)) FriendJoinRules.packOf(this, it) else null },
                )
            },
        )
    }

    /** Background services that wait for the first frame. */
    fun startDeferredServices() {
        // Runs after the first frame; each following call starts its own background service.
        scope.launch { RunningGamesWatcher(this@AppServices)() }
        updates.startAutoCheck()
        PlaytimeService.of(this).start()
        perf.start()
        discord.start()
        safety.start()
        worlds.autoBackups.start()
        UsageTelemetry.start(this)
        InstanceDataStartup.start(this)
        // Reading the property is the whole point: its factory creates the service and starts the
        // session watcher.
        crashKb // its factory starts the session watcher
    }

    /** Stops every background job and releases the network client. */
    fun close() {
        log.info("Closing services")
        // Called before the scope is cancelled, while the shared client is still open.
        updateHealth.sessionEnded()
        if (modulesLazy.isInitialized()) modules.close()
        discord.close()
        // Cancels every job launched on the shared scope; the HTTP client every service shares is
        // closed after that.
        scope.cancel()
        http.close()
    }
}

/**
 * Runs ordered start-up steps, isolating each: a failing step is logged and the remaining steps
 * still run. Returns the names of the failed steps.
 */
fun runStartupSteps(
    log: Logger,
    vararg steps: Pair<String, () -> Unit>,
): List<String> =
    steps.mapNotNull { (name, block) ->
        runCatching(block).exceptionOrNull()?.let {
            // SLF4J treats the trailing throwable as the exception, so the stack trace is logged;
            // the step's name is what mapNotNull keeps, so with steps a, b, c where only b throws,
            // the result is ["b"].
            log.error("Start-up step failed: {}", name, it); name
        }
    }
