/*
 * Maps each beta feature to the settings category it is listed under, using one when expression
 * over BetaFeature constants. Features that share a category are written as comma-separated
 * conditions ending in a single arrow. Any constant not named in a branch falls to the else branch
 * and lands in LAUNCHER. A new BetaFeature therefore compiles without an entry here but shows
 * under the launcher group until it is added to a branch.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.core.settings.BetaFeature

/**
 * La agrupación de las funciones beta: qué categoría corresponde a cada una.
 * Lo que no aparece aquí cae en [BetaCategory.LAUNCHER].
 */
fun BetaFeature.category(): BetaCategory = when (this) {
    // Kotlin takes the first branch whose condition matches. A constant listed in two branches
    // would only ever resolve to the earlier category.
    BetaFeature.OPEN_WORLD,
    BetaFeature.ADVENTURE_MAPS,
    BetaFeature.CLIENT_BACKUPS,
    BetaFeature.CLOUD_BACKUP_WORLDS,
    BetaFeature.RESTORE_POINTS,
    BetaFeature.UNDO_TRASH,
        -> BetaCategory.WORLDS_BACKUPS

    // This is the largest group, with fifteen features going to INSTANCES.
    BetaFeature.MODPACK_UPDATES,
    BetaFeature.SAFE_UPDATE_TEST,
    BetaFeature.VERSION_UPGRADE,
    BetaFeature.CRASH_BISECT,
    BetaFeature.SHARED_FOLDERS,
    BetaFeature.GAME_PROFILES,
    BetaFeature.LIBRARY_ORGANISE,
    BetaFeature.PACK_UPDATE_SUMMARY,
    BetaFeature.MODPACK_ART,
    BetaFeature.MOD_SETS,
    BetaFeature.INSTANCE_REPAIR,
    BetaFeature.PORTABLE_BUNDLE,
    BetaFeature.COMPARE_INSTANCES,
    BetaFeature.LITE_MODE,
    BetaFeature.BULK_ACTIONS,
        -> BetaCategory.INSTANCES

    BetaFeature.MOD_WATCHES,
    BetaFeature.MOD_ALTERNATIVES,
    BetaFeature.CONFLICT_SEARCH,
    BetaFeature.SHADER_COMPARE,
    BetaFeature.TRENDING,
    BetaFeature.NOTIFICATION_INBOX,
        -> BetaCategory.MODS

    BetaFeature.PACK_SIDES,
    BetaFeature.PACK_CHANGELOG,
    BetaFeature.SHARED_BETA_CHANNEL,
    BetaFeature.PACK_TEST_MATRIX,
    BetaFeature.PACK_ANALYTICS,
    BetaFeature.MODULE_SDK,
    BetaFeature.PACK_ADVERTISE,
        -> BetaCategory.PACK_AUTHORS

    BetaFeature.DEDICATED_GPU,
    BetaFeature.SMART_MEMORY,
    BetaFeature.DEDUPLICATE_FILES,
    BetaFeature.THROTTLE_WHILE_PLAYING,
    BetaFeature.HEAP_WATCHER,
    BetaFeature.DOWNLOAD_MIRROR,
    BetaFeature.STARTUP_PROFILER,
    BetaFeature.HEALTH_BADGES,
    BetaFeature.PRE_VERIFY,
    BetaFeature.GPU_DRIVER_CHECK,
    BetaFeature.STORAGE_CLEANUP,
        -> BetaCategory.PERFORMANCE

    // The AI-prefixed features go here together with CRASH_KB, which has no prefix but still
    // resolves to ENZICA.
    BetaFeature.AI_CRASH_FIXER,
    BetaFeature.AI_MODPACK_BUILDER,
    BetaFeature.AI_TRANSLATION,
    BetaFeature.AI_FPS_DOCTOR,
    BetaFeature.AI_INSTANCE_CHANGES,
    BetaFeature.AI_SERVER_LOGS,
    BetaFeature.AI_CONFIG_EXPLAIN,
    BetaFeature.CRASH_KB,
        -> BetaCategory.ENZICA

    BetaFeature.FRIEND_JOIN,
    BetaFeature.SHARE_WAYPOINTS,
    BetaFeature.PARTIES,
    BetaFeature.PLAY_SESSIONS,
    BetaFeature.PROFILE_SHOWCASE,
    BetaFeature.FRIENDS_WHITELIST,
    BetaFeature.VOICE_CHAT,
        -> BetaCategory.FRIENDS

    BetaFeature.SERVER_PLUGINS,
    BetaFeature.SERVER_ADVANCED,
    BetaFeature.WORLD_TO_SERVER,
    BetaFeature.CLOUD_PUSH,
    BetaFeature.BEDROCK_CROSSPLAY,
    BetaFeature.SERVER_DIRECTORY,
    BetaFeature.RELAY_REGIONS,
    BetaFeature.MOTD_DESIGNER,
    BetaFeature.SERVER_SLEEP,
    BetaFeature.RELAY_INSIGHTS,
        -> BetaCategory.HOSTING

    // This is BetaCategory.SAFETY, which only groups beta toggles. It is a separate enum from the
    // SAFETY settings card in SettingsCardId.
    BetaFeature.MALWARE_SCAN,
    BetaFeature.STREAMER_MODE,
    BetaFeature.VERIFIED_SOURCE,
    BetaFeature.SUPPORT_BUNDLE,
    BetaFeature.PRIVACY_DASHBOARD,
    BetaFeature.MESSAGE_SAFETY,
    BetaFeature.LICENCE_CHECK,
    BetaFeature.CRASH_REPORTS,
    BetaFeature.SIGNED_IN_DEVICES,
        -> BetaCategory.SAFETY

    // READABLE_TEXT and SYSTEM_MOTION sit under INTERFACE, whose title also names accessibility.
    BetaFeature.CONTROLLER_MODE,
    BetaFeature.READABLE_TEXT,
    BetaFeature.SYSTEM_MOTION,
    BetaFeature.WEBSITE_STYLE,
    BetaFeature.INGAME_OVERLAY,
    BetaFeature.CONTINUE_PLAYING,
        -> BetaCategory.INTERFACE

    else -> BetaCategory.LAUNCHER
}
