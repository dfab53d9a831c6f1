@file:JvmName("LauncherTrashKt")

package com.allavel.launcher.features.trash

import com.allavel.launcher.core.AppServices

/**
 * Accès à la corbeille partagée : résout la feature [LauncherTrash] pour ce conteneur.
 */
public val AppServices.launcherTrash: LauncherTrash
    get() = feature(LauncherTrash::class) { LauncherTrash(this) }
