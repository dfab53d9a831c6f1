package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.features.safety.safety
import com.allavel.launcher.instances.Instance

import java.nio.file.Files

/**
 * Moves the mod file of [fix] to quarantine if it still exists, then rescans the
 * instance's mods.
 */
internal suspend fun quarantineModFix(
    fix: ModFix.Quarantine,
    service: PreLaunchService,
    instance: Instance,
): ContentSnapshot {
    // If the file is already gone, nothing is quarantined, but the rescan below still runs.
    if (Files.exists(fix.path)) {
        service.services.safety.quarantine.quarantine(
            instanceId = instance.id,
            instanceName = instance.name,
            jar = fix.path,
            findings = fix.findings,
        )
    }
    // The returned snapshot reflects the mods folder after the fix, whether or not a file moved.
    return service.services.content.scan(instance.id, kinds = listOf(ContentKind.MODS))
}
