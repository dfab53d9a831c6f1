/*
 * Turns a .mrpack archive into an installable ModpackPlan. The suspend plan first reads and
 * validates the archive through Mrpack.read, then hands the resulting ValidatedPack to the second
 * plan overload. That overload copies the pack's name, version, Minecraft version and loader
 * details into the plan. It also maps each client file to a download carrying SHA-512 and SHA-1
 * checksums, and attaches the shared rules, override prefixes and enabled optional files.
 */
package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.OptionalFiles
import com.allavel.launcher.features.modpacks.install.PlanRules
import com.allavel.launcher.features.modpacks.install.PlannedDownload
import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * [ModpackFormat] de .mrpack. La lectura y validación la hace Mrpack.read; `plan` sólo
 * traduce el resultado validado a un ModpackPlan.
 */
internal object MrpackFormat : ModpackFormat {

    // Los overrides del servidor nunca se aplican.
    val OVERRIDE_PREFIXES = listOf("overrides/", "client-overrides/")

    /**
     * Host checks go to Mrpack.isAllowedUrl, while the remaining fields are the ModpacksStrings
     * messages used for unsafe paths, disallowed hosts and hash mismatches.
     */
    val rules = PlanRules(
        hostAllowed = Mrpack::isAllowedUrl,
        unsafePath = ModpacksStrings.unsafePath,
        disallowedHost = ModpacksStrings.disallowedHost,
        hashMismatch = ModpacksStrings.hashMismatch,
    )

    override suspend fun plan(
        archive: Path,
        onStage: (ModpackStage) -> Unit,
    ): ModpackPlan {
        // Mrpack.read runs on Dispatchers.IO so reading the archive does not block the calling
        // coroutine's dispatcher.
        val pack = withContext(Dispatchers.IO) { Mrpack.read(archive) }
        // Calls the ValidatedPack overload, which only builds the plan from data already
        // validated.
        return plan(pack)
    }

    /** Traduce el contenido ya validado por Mrpack a un plan instalable. */
    fun plan(pack: ValidatedPack): ModpackPlan = ModpackPlan(
        name = pack.index.name,
        version = pack.index.versionId,
        minecraftVersion = pack.minecraftVersion,
        loader = pack.loader,
        loaderVersion = pack.loaderVersion,
        downloads = pack.clientFiles.map { file ->
            PlannedDownload(
                path = file.path,
                url = file.url,
                checksums = listOf(
                    Checksum("SHA-512", file.sha512),
                    Checksum("SHA-1", file.sha1),
                ),
                size = file.size.takeIf { it > 0 },
                sha1 = file.sha1,
            )
        },
        overridePrefixes = OVERRIDE_PREFIXES,
        optionalFiles = OptionalFiles.ENABLED,
        rules = rules,
    )
}
