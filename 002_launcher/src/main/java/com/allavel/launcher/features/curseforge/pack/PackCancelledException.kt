/*
 * Cancellation error for a pack install: a CfPackException whose localized message names the pack,
 * also tagged as a TaskCancellation.
 */
package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.core.tasks.TaskCancellation
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.i18n.UiText

class PackCancelledException(packName: String) : CfPackException(
    UiText.of(CurseForgeStrings.installCancelled, packName),
), TaskCancellation
