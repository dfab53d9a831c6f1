/*
 * Converts launcher instances with their content, launcher settings, saved skins and game profiles
 * into serializable sync manifests, and rebuilds launcher objects from received manifest JSON.
 * Each kind has a builder ending in Of, an encode overload that uses the shared encoder, and a
 * decoding function that parses with a separate decoder, requires format 1 and checks its fields
 * with regexes, ranges and cleanText. Broken input is rejected through bad(), which throws
 * InvalidSyncItemException. Fields that are merely unusable are dropped, replaced by defaults, or
 * kept at the current value.
 */
package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.ThemeMode
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.gameprofiles.GameProfile
import com.allavel.launcher.features.gameprofiles.GameProfiles
import com.allavel.launcher.features.gameprofiles.OptionCategory
import com.allavel.launcher.features.gameprofiles.OptionsFile
import com.allavel.launcher.features.instancetools.TemplateItem
import com.allavel.launcher.features.skins.SavedSkin
import com.allavel.launcher.features.skins.SkinPng
import com.allavel.launcher.features.skins.SkinVariant
import com.allavel.launcher.features.skins.ValidSkinPng
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.LanguagePreference
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIcons
import com.allavel.launcher.instances.InstanceSettings
import com.allavel.launcher.instances.WindowResolution
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Base64

/**
 * Encoding and validated decoding of the four sync item kinds: instances, settings, skins and game
 * profiles.
 */
object SyncManifests {

    /**
     * encodeDefaults makes properties that still hold their default values appear in the JSON.
     * explicitNulls writes null properties as explicit nulls instead of leaving them out.
     */
    private val encoder = Json {
        explicitNulls = true
        encodeDefaults = true
    }
    /**
     * Unknown keys are ignored, so a manifest with extra fields still decodes. isLenient = false
     * keeps strict JSON syntax, so unquoted strings fail to parse.
     */
    private val decoder = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /** SHA-256 of the UTF-8 bytes of [text]. */
    fun sha256(text: String): String = Hashing.sha256(text.toByteArray(Charsets.UTF_8))

    // ---------- instances ----------

    /** Builds the manifest for an instance plus its content. */
    fun instanceOf(instance: Instance, files: List<ContentFile>): SyncInstance {
        // Each file yields at most one item. A file is skipped when it has no provider reference
        // or its IDs fail REF. distinctBy runs before sorting, so for a duplicate provider and
        // project pair the first file in input order wins. Sorting by folder, provider and
        // projectId gives stable output, and take then caps the list at MAX_CONTENT.
        val content = files.mapNotNull { file ->
            // A Modrinth match wins over a CurseForge one.
            val (provider, ref) = file.match?.let { "modrinth" to it }
                ?: file.curseforge?.let { "curseforge" to it }
                ?: return@mapNotNull null
            // Both IDs must be 1 to 64 ASCII letters or digits. For example, "AANobbMI" passes,
            // but "abc-123" fails and drops the file.
            if (!(REF.matches(ref.projectId) && REF.matches(ref.versionId))) return@mapNotNull null
            SyncContentItem(
                folder = file.kind.folder,
                provider = provider,
                projectId = ref.projectId,
                versionId = ref.versionId,
                title = cleanText(ref.title, 200),
                fileName = file.baseName.takeIf { SafePaths.isSafeFileName(it) } ?: "",
                enabled = file.enabled,
            )
        }.distinctBy { it.provider to it.projectId }
            .sortedWith(compareBy({ it.folder }, { it.provider }, { it.projectId }))
            .take(MAX_CONTENT)

        // When cleaning leaves the name empty it falls back to the Minecraft version, so a name of
        // "\n/" becomes "1.20.1". Vanilla instances carry no loader version, and an icon outside
        // the built-in set becomes "cube". Memory and window values outside their ranges become
        // null.
        return SyncInstance(
            name = cleanText(instance.name, 100).ifEmpty { instance.minecraftVersion },
            minecraftVersion = instance.minecraftVersion,
            loader = instance.loader.id,
            loaderVersion = instance.loaderVersion?.takeIf { instance.loader != LoaderType.VANILLA },
            icon = instance.icon.takeIf { it in InstanceIcons.BUILTIN } ?: "cube",
            allavelClient = instance.allavelClient,
            content = content,
            settings = SyncInstanceSettings(
                minMemoryMb = instance.settings.minMemoryMb.toSaneMemory(),
                maxMemoryMb = instance.settings.maxMemoryMb.toSaneMemory(),
                fullscreen = instance.settings.fullscreen,
                width = instance.settings.resolution?.width.toSaneWindow(),
                height = instance.settings.resolution?.height.toSaneWindow(),
            ),
        )
    }

    fun encode(m: SyncInstance): String = encoder.encodeToString(m)

    /**
     * Decodes and validates an instance manifest, throwing [InvalidSyncItemException] rather than ever
     * surfacing unvalidated data.
     */
    fun instanceFrom(body: String): RestorableInstance {
        // Any exception from parsing, including malformed JSON, becomes InvalidSyncItemException,
        // so callers handle one exception type.
        val m = try {
            decoder.decodeFromString<SyncInstance>(body)
        } catch (e: Throwable) {
            bad("not an instance manifest")
        }
        if (m.format != 1) bad("unsupported format ${m.format}")

        // Unlike instanceOf, a name that cleans to empty rejects the item instead of being
        // replaced.
        val name = cleanText(m.name, 100).ifEmpty { bad("empty name") }
        // The version must start with a letter or digit and be at most 48 characters, so "1.20.1"
        // passes and "" fails.
        if (!MC_VERSION.matches(m.minecraftVersion)) bad("bad Minecraft version")
        val loader = LoaderType.entries.firstOrNull { it.id == m.loader }
            ?: bad("unknown loader")
        // The elvis belongs to the else branch. For vanilla, any loaderVersion is ignored and null
        // is used. For other loaders, a missing or malformed version rejects the item.
        val loaderVersion = if (loader == LoaderType.VANILLA) null
        else m.loaderVersion?.takeIf { LOADER_VERSION.matches(it) }
            ?: bad("bad loader version")
        // This is checked before mapping, so an oversized list is rejected outright, whereas
        // instanceOf truncates.
        if (m.content.size > MAX_CONTENT) bad("too many content items")

        // An unknown folder, an unknown provider or an ID that fails REF drops only that item.
        // Surviving items keep their received order.
        val content = m.content.mapNotNull { item ->
            val folder = ContentKind.entries.firstOrNull { it.folder == item.folder } ?: return@mapNotNull null
            val provider = when (item.provider) {
                "modrinth" -> ContentProvider.MODRINTH
                "curseforge" -> ContentProvider.CURSEFORGE
                else -> return@mapNotNull null
            }
            if (!(REF.matches(item.projectId) && REF.matches(item.versionId))) return@mapNotNull null
            TemplateItem(
                kind = folder,
                provider = provider,
                projectId = item.projectId,
                versionId = item.versionId,
                title = cleanText(item.title, 200),
                // A path-shaped name is discarded.
                fileName = item.fileName.takeIf { SafePaths.isSafeFileName(it) } ?: "",
                enabled = item.enabled,
            )
        }

        // A resolution is restored only when both dimensions are in 1..16384. For example, width
        // 1920 with height 0 gives no resolution.
        val rawW = m.settings.width.toSaneWindow()
        val rawH = m.settings.height.toSaneWindow()
        return RestorableInstance(
            name = name,
            minecraftVersion = m.minecraftVersion,
            loader = loader,
            loaderVersion = loaderVersion,
            icon = m.icon.takeIf { it in InstanceIcons.BUILTIN } ?: "cube",
            allavelClient = m.allavelClient,
            items = content,
            settings = InstanceSettings(
                minMemoryMb = m.settings.minMemoryMb.toSaneMemory(),
                maxMemoryMb = m.settings.maxMemoryMb.toSaneMemory(),
                resolution = if (rawW != null && rawH != null) WindowResolution(rawW, rawH) else null,
                fullscreen = m.settings.fullscreen,
            ),
        )
    }

    // ---------- settings ----------

    fun settingsOf(s: LauncherSettings): SyncSettings = SyncSettings(
        theme = s.themeMode.name.lowercase(),
        language = s.language.name.lowercase(),
        accentColor = s.accentColor?.takeIf { COLOR.matches(it) },
        betaFeatures = s.betaFeatures.filter { id -> BetaFeature.entries.any { it.id == id } }.sorted(),
        defaultMinMemoryMb = s.defaultMinMemoryMb.coerceIn(256, 1_048_576),
        defaultMaxMemoryMb = s.defaultMaxMemoryMb.coerceIn(256, 1_048_576),
        showSnapshots = s.showSnapshots,
        concurrentDownloads = s.concurrentDownloads.coerceIn(1, 32),
        defaultFullscreen = s.defaultFullscreen,
        defaultGameWidth = s.defaultGameWidth.toSaneWindow(),
        defaultGameHeight = s.defaultGameHeight.toSaneWindow(),
        discordPresence = s.discordPresence,
        discordShowServer = s.discordShowServer,
        discordShowIdle = s.discordShowIdle,
        checkForUpdates = s.checkForUpdates,
    )

    fun encode(m: SyncSettings): String = encoder.encodeToString(m)

    /**
     * Merges a settings manifest into current. Theme, language, accent, download count and the
     * memory pair fall back to the current values when invalid. Booleans are taken from the
     * manifest as sent. Out-of-range window sizes become null rather than the current value.
     */
    fun applySettings(current: LauncherSettings, body: String): LauncherSettings {
        val m = try {
            decoder.decodeFromString<SyncSettings>(body)
        } catch (e: Throwable) {
            bad("not a settings item")
        }
        if (m.format != 1) bad("unsupported format ${m.format}")
        // Beta IDs not present in BetaFeature are dropped, both here and in settingsOf.
        val knownBeta = BetaFeature.entries.map { it.id }.toSet()
        // The memory defaults are applied only as a pair, when both are in range and min <= max.
        // For example, min 4096 with max 2048 keeps both current values.
        val minMem = m.defaultMinMemoryMb.toSaneMemory()
        val maxMem = m.defaultMaxMemoryMb.toSaneMemory()
        // Theme and language are matched against lowercase enum names, which is the form
        // settingsOf writes.
        return current.copy(
            themeMode = ThemeMode.entries.firstOrNull { it.name.lowercase() == m.theme } ?: current.themeMode,
            language = LanguagePreference.entries.firstOrNull { it.name.lowercase() == m.language }
                ?: current.language,
            // An absent colour clears the accent; an invalid one keeps the current accent.
            accentColor = m.accentColor?.let { color -> color.takeIf { COLOR.matches(it) } ?: current.accentColor },
            betaFeatures = m.betaFeatures.filter { it in knownBeta }.toSet(),
            defaultMinMemoryMb = if (minMem != null && maxMem != null && minMem <= maxMem) minMem
            else current.defaultMinMemoryMb,
            defaultMaxMemoryMb = if (minMem != null && maxMem != null && minMem <= maxMem) maxMem
            else current.defaultMaxMemoryMb,
            showSnapshots = m.showSnapshots,
            concurrentDownloads = m.concurrentDownloads.takeIf { it in 1..32 }
                ?: current.concurrentDownloads,
            defaultFullscreen = m.defaultFullscreen,
            defaultGameWidth = m.defaultGameWidth.toSaneWindow(),
            defaultGameHeight = m.defaultGameHeight.toSaneWindow(),
            discordPresence = m.discordPresence,
            discordShowServer = m.discordShowServer,
            discordShowIdle = m.discordShowIdle,
            checkForUpdates = m.checkForUpdates,
        )
    }

    // ---------- skins ----------

    fun skinOf(entry: SavedSkin, png: ByteArray): SyncSkin = SyncSkin(
        name = cleanText(entry.name, 64).ifEmpty { "Skin" },
        variant = entry.variant.apiValue,
        png = Base64.getEncoder().encodeToString(png),
    )

    fun encode(m: SyncSkin): String = encoder.encodeToString(m)

    /**
     * Decodes and validates a skin item. The PNG is decoded and structurally checked, not trusted, and
     * the returned name/variant are sanitised.
     */
    fun skinFrom(body: String): Triple<String, SkinVariant, ValidSkinPng> {
        val m = try {
            decoder.decodeFromString<SyncSkin>(body)
        } catch (e: Throwable) {
            bad("not a skin item")
        }
        // The Base64 text length is capped before decoding, so an oversized payload is never
        // decoded.
        if (m.format != 1 || m.png.length > 45056)
            bad("bad skin item")
        val raw = try {
            Base64.getDecoder().decode(m.png)
        } catch (e: Throwable) {
            bad("png is not Base64")
        }
        // Only the value returned by SkinPng.validate leaves this function; any exception it
        // throws becomes InvalidSyncItemException.
        val validated = try {
            SkinPng.validate(raw)
        } catch (e: Throwable) {
            bad("not a valid skin PNG")
        }
        // The name is cleaned and capped at 64 characters, with "Skin" used when empty. The
        // variant string is passed to SkinVariant.parse unchanged.
        return Triple(cleanText(m.name, 64).ifEmpty { "Skin" }, SkinVariant.parse(m.variant), validated)
    }

    // ---------- game profiles ----------

    fun profileOf(p: GameProfile): SyncGameProfile = SyncGameProfile(
        name = cleanText(p.name, 64).ifEmpty { "Profile" },
        sourceMinecraftVersion = p.sourceMinecraftVersion,
        dataVersion = p.dataVersion,
        categories = p.categories.map { it.id }.sorted(),
        options = p.options.toSortedMap(),
        allavelClientConfig = p.allavelClientConfig,
    )

    fun encode(m: SyncGameProfile): String = encoder.encodeToString(m)

    /**
     * Rebuilds a fully filtered [GameProfile] from a manifest. `version` never reaches [GameProfile.options]
     * here.
     */
    fun profileFrom(id: String, body: String, now: Long): GameProfile {
        // The id is checked before the body is parsed, so a bad id is rejected whatever the body
        // holds.
        if (!GameProfiles.ID.matches(id)) bad("bad profile id")
        val m = try {
            decoder.decodeFromString<SyncGameProfile>(body)
        } catch (e: Throwable) {
            bad("not a profile item")
        }
        // More than 1500 options rejects the whole item rather than trimming it.
        if (m.format != 1 || m.options.size > 1500)
            bad("bad profile item")
        if (!MC_VERSION.matches(m.sourceMinecraftVersion))
            bad("bad Minecraft version")
        // The timestamps come from now, not from the manifest. A dataVersion outside 0..1,000,000
        // becomes null, and unknown categories are dropped. The "version" key, invalid keys and
        // invalid values are removed from options. The client config is kept only if
        // validClientConfig accepts it.
        return GameProfile(
            id = id,
            name = GameProfiles.cleanName(cleanText(m.name, 64)).ifEmpty { "Profile" },
            createdAt = now,
            updatedAt = now,
            sourceMinecraftVersion = m.sourceMinecraftVersion,
            dataVersion = m.dataVersion?.takeIf { it in 0..1_000_000 },
            categories = m.categories.mapNotNull { OptionCategory.ofId(it) }.toSet(),
            options = m.options
                .filter { (k, v) -> k != "version" && OptionsFile.isValidKey(k) && OptionsFile.isValidValue(v) }
                .toSortedMap(),
            allavelClientConfig = m.allavelClientConfig
                ?.takeIf { GameProfiles.validClientConfig(it) },
        )
    }

    // ---------- shared cleaning ----------

    private val REF = Regex("^[A-Za-z0-9]{1,64}$")
    /**
     * Allowed characters after the first are letters, digits, dot, underscore, space, plus and
     * hyphen.
     */
    private val MC_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")
    /**
     * Same shape as MC_VERSION but without spaces, up to 64 characters.
     */
    private val LOADER_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._+-]{0,63}$")
    /**
     * Exactly "#" plus six hex digits, such as "#1A2b3C"; three-digit and alpha forms fail.
     */
    private val COLOR = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * Truncates content when building a manifest and rejects it when decoding.
     */
    private const val MAX_CONTENT = 1000

    /** A key: alnum, then up to 63 of `[A-Za-z0-9_.-]`. */
    val KEY = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,63}\$")

    /**
     * Returning Nothing lets bad() sit on the right of elvis and inside ifEmpty.
     */
    private fun bad(what: String): Nothing = throw InvalidSyncItemException(what)

    /**
     * Removes control characters, slashes and backslashes, then trims, then truncates. For
     * example, " My/Pack\t" becomes "MyPack". Because truncation comes after trimming, a cut can
     * leave a trailing space, as with "ab cd" at max 3 giving "ab ".
     */
    private fun cleanText(s: String, max: Int) =
        s.filter { !it.isISOControl() && it != '/' && it != '\\' }.trim().take(max)

    /**
     * A null value or one outside 256..1,048,576 MB becomes null.
     */
    private fun Int?.toSaneMemory(): Int? = this?.takeIf { it in 256..1_048_576 }
    /**
     * A null value or one outside 1..16384 pixels becomes null.
     */
    private fun Int?.toSaneWindow(): Int? = this?.takeIf { it in 1..16384 }
}
