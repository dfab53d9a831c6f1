/*
 * Detects a pack's format from its zip and turns a CurseForge manifest into a checked pack. read
 * runs readManifestText, parse and validate in that order, and every defect on that path surfaces
 * as CfPackException with a UiText message. detect, by contrast, returns null rather than
 * throwing.
 */
package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.ZipEntryTooLargeException
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Sniffs which pack format a zip is and — for a CurseForge pack — parses +
 * validates `manifest.json`. No I/O beyond reading the zip.
 */
object CfPackFormat {

    const val MANIFEST = "manifest.json"
    /**
     * Caps the manifest read at 8 MiB (8,388,608 bytes); a larger entry ends as manifestTooLarge.
     */
    private const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024
    private const val MAX_FILES = 5000

    /** Which pack format [zip] is, or null if it's not a recognized pack. */
    fun detect(zip: Path): PackFormat? =
        if (Enzpack.isEnzpack(zip)) PackFormat.ENZPACK else runCatching {
            // Any failure opening or reading the zip is caught by runCatching, so detect yields
            // null instead of throwing.
            ZipFile(zip.toFile()).use { z ->
                when {
                    // Checked before manifest.json, so a zip holding both entries is treated as
                    // MRPACK.
                    z.getEntry("modrinth.index.json") != null -> PackFormat.MRPACK
                    z.getEntry(MANIFEST) != null -> PackFormat.CURSEFORGE
                    else -> null
                }
            }
        }.getOrNull()

    /** Reads + validates a CurseForge pack. Throws [CfPackException] on any defect. */
    fun read(zip: Path): ValidatedCfPack = validate(parse(readManifestText(zip)))

    fun readManifestText(zip: Path): String = try {
        Archives.readZipEntry(zip, MANIFEST, MAX_MANIFEST_BYTES)
            ?: throw CfPackException(UiText.of(CurseForgeStrings.notAPack))
    } catch (e: ZipEntryTooLargeException) {
        throw CfPackException(UiText.of(CurseForgeStrings.manifestTooLarge), e)
    } catch (e: ZipException) {
        throw CfPackException(UiText.of(CurseForgeStrings.notAZip, e.message ?: ""), e)
    }

    fun parse(text: String): CfManifest = try {
        // A leading byte-order mark is stripped first; any decoding error is rethrown with its
        // message cut to 200 characters.
        launcherJson.decodeFromString(CfManifest.serializer(), text.removePrefix("\uFEFF"))
    } catch (e: Exception) {
        throw CfPackException(UiText.of(CurseForgeStrings.badManifest, e.message?.take(200) ?: ""), e)
    }

    fun validate(manifest: CfManifest): ValidatedCfPack {
        // Both checks must pass: type exactly "minecraftModpack" and version 1; a blank type is
        // shown as "?".
        if (manifest.manifestType != "minecraftModpack" || manifest.manifestVersion != 1) {
            throw CfPackException(
                UiText.of(CurseForgeStrings.unsupportedManifest, manifest.manifestType.ifBlank { "?" }, manifest.manifestVersion),
            )
        }
        val mc = manifest.minecraft.version.trim().takeIf { it.isNotEmpty() }
            ?: throw CfPackException(UiText.of(CurseForgeStrings.noMinecraftVersion))
        if (!ModpackPlan.isSafeVersionId(mc)) {
            throw CfPackException(UiText.of(CurseForgeStrings.badManifest, "minecraft.version"))
        }

        // Picks the first loader marked primary, else the first one listed; with none, the pack is
        // vanilla without a loader version.
        val primary = manifest.minecraft.modLoaders.firstOrNull { it.primary }
            ?: manifest.minecraft.modLoaders.firstOrNull()
        val (loader, loaderVersion) = if (primary == null) {
            LoaderType.VANILLA to null
        } else {
            parseLoader(primary.id, mc) ?: (LoaderType.VANILLA to null)
        }

        if (manifest.files.size > MAX_FILES) {
            throw CfPackException(UiText.of(CurseForgeStrings.badManifest, "files > $MAX_FILES"))
        }
        // Only fileID must be unique; two entries with the same projectID but different fileIDs
        // pass.
        val seen = HashSet<Int>()
        for (f in manifest.files) {
            if (f.projectID <= 0 || f.fileID <= 0) {
                throw CfPackException(UiText.of(CurseForgeStrings.badManifest, "projectID/fileID"))
            }
            if (!seen.add(f.fileID)) throw CfPackException(UiText.of(CurseForgeStrings.duplicateFile, f.fileID))
        }

        // Trailing slashes are dropped and an empty value defaults, so "overrides/" and "" both
        // give "overrides" and the prefix "overrides/".
        val overridesDir = manifest.overrides.trim().trimEnd('/').ifEmpty { "overrides" }
        if (!SafePaths.isSafeRelativePath(overridesDir)) {
            throw CfPackException(UiText.of(CurseForgeStrings.unsafePath, manifest.overrides))
        }

        return ValidatedCfPack(
            manifest = manifest,
            minecraftVersion = mc,
            loader = loader,
            loaderVersion = loaderVersion,
            files = manifest.files,
            overridesPrefix = "$overridesDir/",
        )
    }

    /** Parses a CurseForge modLoader id (`"forge-47.2.0"`) into the launcher's pair. */
    fun parseLoader(id: String, mc: String): Pair<LoaderType, String> {
        // Case-insensitive; "forge-47.2.0" yields type text "forge" and version "47.2.0". Any
        // failure in matching, lookup or version check throws unknownLoader.
        val m = LOADER.matchEntire(id.trim()) ?: throw CfPackException(UiText.of(CurseForgeStrings.unknownLoader, id))
        val type = LoaderType.byId(m.groupValues[1]) ?: throw CfPackException(UiText.of(CurseForgeStrings.unknownLoader, id))
        val v = m.groupValues[2]
        if (!ModpackPlan.isSafeVersionId(v)) throw CfPackException(UiText.of(CurseForgeStrings.unknownLoader, id))
        // The stored loader version comes from Mrpack.launcherLoaderVersion given the loader type,
        // Minecraft version and raw version text.
        return type to Mrpack.launcherLoaderVersion(type, mc, v)
    }

    /**
     * Group 2 takes everything after the loader name's hyphen, so "forge-1.20.1-47.2.0" keeps
     * "1.20.1-47.2.0" as the version.
     */
    private val LOADER = Regex("^(forge|fabric|quilt|neoforge)-(.+)$", RegexOption.IGNORE_CASE)
}
