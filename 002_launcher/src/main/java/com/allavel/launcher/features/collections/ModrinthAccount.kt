package com.allavel.launcher.features.collections

import com.allavel.launcher.core.AppServices

/** The shared [ModrinthAccount], created on first use and kept in `modrinth-account.json` under the app root. */
val AppServices.modrinthAccount: ModrinthAccount
    get() = feature(ModrinthAccount::class) {
        // Only the user profile goes into this JSON file; the token goes through secrets.
        ModrinthAccount(modrinth, secrets, settings, paths.root.resolve("modrinth-account.json"))
    }
