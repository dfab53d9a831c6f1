/*
 * Turns a launch context into one ordered command-line list: JVM arguments, then the main class,
 * then game arguments. `build` first derives feature flags and a placeholder map from the context.
 * It then expands rule-gated argument entries from the version through `expand` and fills
 * `${name}` tokens through `substitute`. When the version's JVM arguments never mention
 * `${classpath}`, it appends the hardcoded block from `legacyJvmArgs`. Every substitution reads
 * the single map built by `variables`, so that map must hold each key the version's arguments
 * refer to.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.CpuArch
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.RuleContext
import com.allavel.launcher.game.Rules
import com.allavel.launcher.game.model.ArgumentEntry

/**
 * Builds the complete launch command from a [VersionJson]:
 *
 *   java <jvm-args...> <mainClass> <game-args...>
 *
 * Modern versions (`arguments` present) are expanded with rule evaluation; legacy versions
 * (`minecraftArguments`) get the historical hardcoded JVM block.
 */
object ArgumentBuilder {

    /**
     * Throws if the version has no main class, or if it has neither `minecraftArguments` nor
     * `arguments`. JVM flags are built in a fixed order: memory flags, the version's default user
     * flags, extra and launcher flags, the log4j flag, the logging argument, the version's JVM
     * flags, and the legacy block when needed.
     */
    fun build(ctx: LaunchContext): List<String> {
        val version = ctx.version
        val mainClass = version.mainClass ?: throw IllegalArgumentException("Version ${version.id} has no mainClass")

        // These feature names are what conditional argument groups are checked against. A
        // multiplayer quick play adds both `has_quick_plays_support` and
        // `is_quick_play_multiplayer`.
        val features = buildSet {
            if (ctx.resolution != null) add("has_custom_resolution")
            if (ctx.quickPlay != null) add("has_quick_plays_support")
            when (ctx.quickPlay) {
                is QuickPlay.Multiplayer -> add("is_quick_play_multiplayer")
                is QuickPlay.Singleplayer -> add("is_quick_play_singleplayer")
                null -> {}
            }
        }
        val rules = RuleContext(ctx.platform, features = features)
        val vars = variables(ctx)

        val jvm = ArrayList<String>()

        // Memory flags; -Xms/-Xmx from the version's default user JVM args are dropped below.
        jvm += "-Xms${ctx.minMemoryMb}m"
        jvm += "-Xmx${ctx.maxMemoryMb}m"

        val versionArgs = version.arguments
        // The version's default user JVM flags are used only when the caller supplied no extra JVM
        // args. Any non-empty `extraJvmArgs` replaces them entirely. The filter keeps the
        // `-Xms`/`-Xmx` already set from the context as the only memory flags taken from this
        // list.
        if (versionArgs != null && ctx.extraJvmArgs.isEmpty()) {
            jvm += expand(versionArgs.defaultUserJvm, rules)
                .filterNot { it.startsWith("-Xms") || it.startsWith("-Xmx") }
                .map { substitute(it, vars) }
        }

        jvm += ctx.extraJvmArgs
        jvm += ctx.launcherJvmArgs
        jvm += "-Dlog4j2.formatMsgNoLookups=true"
        // Only `${path}` is replaced here, with the absolute config path; this argument does not
        // go through `substitute`. Both the config and the argument must be present, or nothing is
        // added.
        if (ctx.logConfig != null && ctx.logArgument != null) {
            jvm += ctx.logArgument
                .replace("\${path}", ctx.logConfig.toAbsolutePath().toString())
        }

        val versionJvm = versionArgs?.let { expand(it.jvm, rules) } ?: emptyList()
        jvm += versionJvm.map { substitute(it, vars) }
        // The check runs on the unsubstituted tokens. So a version whose JVM list carries
        // `${classpath}` skips the legacy block, and a version with no `arguments` always gets it.
        if (versionJvm.none { it.contains("\${classpath}") }) {
            jvm += legacyJvmArgs(ctx.platform).map { substitute(it, vars) }
        }

        val game = ArrayList<String>()
        val legacyGameArgs = version.minecraftArguments
        // Legacy versions split the space-separated string, dropping empty pieces from repeated
        // spaces. Any modern `game` list is still appended, and then resolution and server flags
        // are added by hand.
        if (legacyGameArgs != null) {
            game += legacyGameArgs.split(' ').filter { it.isNotBlank() }.map { substitute(it, vars) }
            versionArgs?.let { game += expand(it.game, rules).map { t -> substitute(t, vars) } }
            if (ctx.resolution != null) {
                game += "--width"; game += ctx.resolution.width.toString()
                game += "--height"; game += ctx.resolution.height.toString()
            }
            if (ctx.quickPlay is QuickPlay.Multiplayer) {
                game += "--server"; game += ctx.quickPlay.host
                game += "--port"; game += ctx.quickPlay.port.toString()
            }
        } else if (versionArgs != null) {
            game += expand(versionArgs.game, rules).map { substitute(it, vars) }
        } else {
            throw IllegalArgumentException("Version ${version.id} has neither arguments nor minecraftArguments")
        }

        // This skips adding the flag when an expanded or legacy argument already supplied it, so
        // it appears at most once.
        if (ctx.fullscreen && "--fullscreen" !in game) game += "--fullscreen"
        game += ctx.launcherGameArgs

        // Launcher game args come last, after the main class.
        return jvm + mainClass + game
    }

    /** Expand a mixed list against [context], dropping non-matching conditional groups. */
    fun expand(entries: List<ArgumentEntry>, context: RuleContext): List<String> =
        entries.flatMap { entry ->
            when (entry) {
                is ArgumentEntry.Plain -> listOf(entry.value)
                is ArgumentEntry.Conditional -> if (Rules.allows(entry.rules, context)) entry.values else emptyList()
            }
        }

    /** The classic hardcoded JVM block, used when the version's JVM arguments don't supply a classpath. */
    fun legacyJvmArgs(platform: PlatformInfo): List<String> = buildList {
        if (platform.os == OsFamily.MACOS) add("-XstartOnFirstThread")
        if (platform.os == OsFamily.WINDOWS) add("-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump")
        if (platform.arch == CpuArch.X86) add("-Xss1M")
        add("-Djava.library.path=\${natives_directory}")
        add("-Dminecraft.launcher.brand=\${launcher_name}")
        add("-Dminecraft.launcher.version=\${launcher_version}")
        add("-cp")
        add("\${classpath}")
    }

    /** Variable map used for placeholder substitution (`${...}` tokens). */
    fun variables(ctx: LaunchContext): Map<String, String> {
        val session = ctx.session
        val quickPlay = ctx.quickPlay
        // A version with no type is reported as `release`.
        val typeName = ctx.version.type ?: "release"
        // With no resolution set, `resolution_width` and `resolution_height` fall back to 854 and
        // 480. Quick-play entries that don't match the current mode become empty strings.
        return mapOf(
            "auth_player_name" to session.username,
            "auth_uuid" to session.uuid,
            "auth_access_token" to session.accessToken,
            "auth_session" to "token:${session.accessToken}:${session.uuid}",
            "auth_xuid" to session.xuid,
            "clientid" to ctx.clientId,
            "user_type" to session.userType,
            "user_properties" to "{}",
            "version_name" to ctx.versionName,
            "version_type" to typeName,
            "game_directory" to ctx.gameDir.toAbsolutePath().toString(),
            "assets_root" to ctx.assetsRoot.toAbsolutePath().toString(),
            "game_assets" to ctx.gameAssets.toAbsolutePath().toString(),
            "assets_index_name" to ctx.assetIndexName,
            "natives_directory" to ctx.nativesDir.toAbsolutePath().toString(),
            "library_directory" to ctx.librariesDir.toAbsolutePath().toString(),
            "classpath" to ctx.classpath.joinToString(ctx.platform.classpathSeparator) { it.toAbsolutePath().toString() },
            "classpath_separator" to ctx.platform.classpathSeparator,
            "launcher_name" to ctx.launcherName,
            "launcher_version" to ctx.launcherVersion,
            "resolution_width" to (ctx.resolution?.width?.toString() ?: "854"),
            "resolution_height" to (ctx.resolution?.height?.toString() ?: "480"),
            "quickPlayPath" to ctx.gameDir.resolve("quickPlay").resolve("log.json").toAbsolutePath().toString(),
            "quickPlayMultiplayer" to (quickPlay as? QuickPlay.Multiplayer)?.let { "${it.host}:${it.port}" }.orEmpty(),
            "quickPlaySingleplayer" to (quickPlay as? QuickPlay.Singleplayer)?.worldFolder.orEmpty(),
            "quickPlayRealms" to "",
        )
    }

    /**
     * Names may hold only letters, digits and underscores. `${natives_directory}` matches, but
     * `${a.b}` does not and passes through unchanged.
     */
    private val placeholder = Regex("""\$\{([A-Za-z0-9_]+)}""")

    /** Replace every `${name}` with its value; unknown placeholders are left as-is. */
    fun substitute(token: String, vars: Map<String, String>): String =
        placeholder.replace(token) { match -> vars[match.groupValues[1]] ?: match.value }
}
