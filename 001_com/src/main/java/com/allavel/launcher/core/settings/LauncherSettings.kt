package com.allavel.launcher.core.settings

import com.allavel.launcher.i18n.LanguagePreference
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * User-facing preferences shown on the Settings screen.
 */
@Serializable
data class LauncherSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val language: LanguagePreference = LanguagePreference.AUTO,
    val defaultMinMemoryMb: Int = 512,
    val defaultMaxMemoryMb: Int = 4096,
    /** Default JVM arguments applied to every new instance (extra flags appended to the JVM). */
    val defaultJvmArgs: String = "",
    val concurrentDownloads: Int = 8,
    /** Show Minecraft snapshots in the version picker. */
    val showSnapshots: Boolean = false,
    /** Persistent anonymous install id. */
    val installId: String = UUID.randomUUID().toString(),
    /** Developer mode: shows extra diagnostic/debug surfaces (advanced resolve info, etc.). */
    val developerMode: Boolean = false,
    val signInMethod: SignInMethod = SignInMethod.DIRECT,
    /** If set, the Minecraft launcher executable to use when signing in via the Minecraft launcher (skips the picker). */
    val minecraftLauncherPath: String? = null,
    /** The .minecraft directory to use (skips the picker). */
    val minecraftDir: String? = null,
    // --- Global launch-option defaults applied to every new instance -------------------------
    val defaultGameWidth: Int? = null,
    val defaultGameHeight: Int? = null,
    val defaultFullscreen: Boolean = false,
    val defaultWrapperCommand: String = "",
    val defaultPreLaunchCommand: String = "",
    val defaultPostExitCommand: String = "",
    val onGameStart: GameStartAction = GameStartAction.KEEP_OPEN,
    val closeAfterLaunch: Boolean = false,
    // --- Discord Rich Presence --------------------------------------------------------------
    val discordPresence: Boolean = true,
    val discordShowServer: Boolean = false,
    val discordShowIdle: Boolean = true,
    // --- First-run default-settings migration ----------------------------------------------
    /** The defaults revision these settings were saved on; a lower revision triggers one-time new-default application. */
    val defaultsRevision: Int = 0,
    // --- UI customization --------------------------------------------------------------------
    /** Material seed color (hex) for the app-wide accent theme, or null for the default. */
    val accentColor: String? = null,
    /** Absolute path of a chosen custom background image (rendered behind the shell), or null. */
    val backgroundImage: String? = null,
    /** How strongly the background image is dimmed. */
    val backgroundDim: Float = 0.8f,
    /** How strongly the background image is blurred. */
    val backgroundBlur: Float = 0.0f,
    // --- Friend-aware server filters ---------------------------------------------------------
    val shareServerWithFriends: Boolean = false,
    val friendOnlineAlerts: FriendAlerts = FriendAlerts.OFF,
    // --- Friend messaging ---------------------------------------------------------------------
    /** Notify when a friend sends a message. */
    val friendMessageNotifications: Boolean = true,
    /** Play a sound on an incoming friend message. */
    val friendMessageSound: Boolean = true,
    // --- Group launching ---------------------------------------------------------------------
    /** On a party session's "go time", launch my game automatically. */
    val partyLaunchOnPlay: Boolean = true,
    /** Follow the launches of a party session I'm in. */
    val partyFollowLaunches: Boolean = true,
    /** Remind me shortly before a session I accepted starts (minutes; 0 = off). */
    val sessionReminderMinutes: Int = 15,
    /** Also show the session reminder as a notification. */
    val sessionReminderNotify: Boolean = true,
    /** Update me on schedule changes to an accepted session shortly before its start. */
    val sessionUpdateBeforeStart: Boolean = true,
    /** Which instances to sync to the Share-with-Friends showcase (empty = none). */
    val showcaseInstanceIds: List<String> = emptyList(),
    // --- Updates -----------------------------------------------------------------------------
    /** Check for a new version when the app starts. */
    val checkForUpdates: Boolean = true,
    /** Version (e.g. "1.2.0") the user chose to skip, so the banner doesn't nag for it again. */
    val skippedUpdateVersion: String? = null,
    /** Early Updates (staged rollout): also offer builds still in their rollout cohort — new releases first, slightly riskier. */
    val earlyUpdates: Boolean = true,
    /** Share anonymous update-health reports (opt-in): whether updating to a new version succeeded. */
    val reportUpdateHealth: Boolean = false,
    // --- GPU / Java --------------------------------------------------------------------------
    /** Prefer the dedicated GPU (Radeon/GeForce) for the game process on hybrid-graphics Windows PCs. */
    val preferDedicatedGpu: Boolean = false,
    /** User-added Java runtimes: absolute paths to Java home directories or `java` executables. */
    val customJavas: List<String> = emptyList(),
    // --- Beta feature opt-ins. Empty on a clean install. --------------------------------------
    /** Beta features the user opted into. */
    val betaFeatures: Set<String> = emptySet(),
    /** Beta features the user opted out of. */
    val betaFeaturesOff: Set<String> = emptySet(),
    // --- Gamepad ------------------------------------------------------------------------------
    /** Controller-first UI: bigger targets + D-pad navigation. */
    val controllerMode: Boolean = false,
    /** The "use controller mode?" suggestion was answered; don't nag again. */
    val controllerSuggestionDismissed: Boolean = false,
    /** The one-time Import-Your-Stuff migration prompt was offered (accepted or dismissed); never nag again. */
    val migrationPromptDone: Boolean = false,
    // --- Accessibility & performance (all opt-in; off-by-default so nothing changes until chosen) ---
    /** Higher-contrast theme: stronger on-surface colors for readability. */
    val highContrast: Boolean = false,
    /** Multiply the base UI density by this factor (1.0 = default, 1.5 = 50% larger). */
    val uiScale: Float = 1.0f,
    /** Disable non-essential motion/animation app-wide. */
    val reducedMotion: Boolean = false,
    /** Draw the window's titlebar as the OS's native window chrome instead of the custom one (max/min/close). */
    val useSystemTitleBar: Boolean = false,
    /** Performance/game-feel advanced settings (perceived-speed level, discretionary visual effects). */
    val performance: PerformanceSettings = PerformanceSettings(),
    // --- Universal accessibility ------------------------------------------------------------
    /** Font family for readable text; DEFAULT = the standard font. */
    val readableFont: ReadableFont = ReadableFont.DEFAULT,
    /** Multiply the base typography scale by this factor (1.0 = default, 1.5 = 50% larger text). */
    val textScale: Float = 1.0f,
    /** Motion source: true = follow the operating system's reduced-motion signal; false = use the app's own [reducedMotion] toggle. */
    val followSystemMotion: Boolean = true,
    // --- Graceful degradation ------------------------------------------------------------------
    /** Hide mods marked as known-conflicting in the instance's Installed-mods list by default. */
    val hideConflictingMods: Boolean = false,
    /** Allow aggregate install counts to be shared (opt-in). */
    val shareInstallCounts: Boolean = false,
    /** Home-screen library sort mode. */
    val librarySort: LibrarySort = LibrarySort.RECENT,
    // --- Safety net ---------------------------------------------------------------------------
    /** Automatically create a local restore point before changes to an instance. */
    val autoRestorePoints: Boolean = true,
    /** Keep this many recent automatic restore points per instance. */
    val restorePointsKeep: Int = 10,
    /** Permanently delete quarantined (trash-mode-removed) mods automatically. Off = they stay until manually emptied. */
    val autoEmptyTrash: Boolean = true,
    // --- Fun with friends ---------------------------------------------------------------------
    /** Share aggregate Minecraft play statistics with friends on their profile card. Opt-in; nothing shared by default. */
    val sharePlayStats: Boolean = false,
    // --- Safe development: editing a file under a running instance's dev/ folder
    // triggers a mod reload. Off here = reload manually instead. ---------------------------
    val autoReloadModules: Boolean = true,
    /** Off: nothing polls the launcher's online services in the background (friends presence, ...). */
    val onlineFeatures: Boolean = true,
)
