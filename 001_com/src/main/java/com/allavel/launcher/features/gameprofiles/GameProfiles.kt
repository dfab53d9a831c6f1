package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import org.slf4j.LoggerFactory

/**
 * Game settings profiles (BETA).
 *
 * A snapshot of an instance's `options.txt` — the keys for the chosen
 * categories only — optionally together with Allavel Client's
 * `config/enzonicclient.json`. Profiles are stored under [root] and are
 * applied *into* instances; they never bind an instance to a profile.
 *
 * Only the first-start auto-apply ([beforeFirstStart]) checks the BETA gate.
 *
 * Applying a profile without options doesn't create an `options.txt`, so
 * Minecraft generates its own defaults.
 */
class GameProfiles(
    val root: Path,
    private val instances: InstanceManager,
    private val trash: Trash,
    private val isRunning: (instanceId: String) -> Boolean,
    private val isEnabled: () -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(GameProfiles::class.java)
    private val store = JsonFileStore(root.resolve(INDEX), GameProfilesFile.serializer()) { GameProfilesFile() }

    /** The current index. */
    val state: StateFlow<GameProfilesFile> get() = store.state
    val profiles: List<GameProfile> get() = store.value.profiles
    fun get(id: String): GameProfile? = profiles.firstOrNull { it.id == id }

    /** Which categories can be saved from [instanceId] and how many keys each category has there; empty when there's
     *  no readable options.txt. */
    fun available(instanceId: String): Map<OptionCategory, Int> {
        val options = readOptions(instances.gameDir(instanceId)) ?: return emptyMap()
        // Categories with no keys in the file are absent from the map, not present with 0.
        return OptionsFile.capture(options, OptionCategory.entries.toSet())
            .keys.groupingBy { OptionsFile.category(it) }.eachCount()
    }

    /** Whether [instanceId] has an `enzonicclient.json` worth saving. */
    fun hasClientConfig(instanceId: String): Boolean = readClientConfig(instances.gameDir(instanceId)) != null

    /**
     * Snapshot [instanceId] as a new profile. The chosen [categories] are captured from `options.txt` at this moment;
     * the companion `enzonicclient.json` only when [includeClientConfig] is set.
     */
    fun capture(instanceId: String, name: String, categories: Set<OptionCategory>, includeClientConfig: Boolean): GameProfile {
        val profile = snapshot(instances.require(instanceId), name, categories, includeClientConfig)
        store.update { it.copy(profiles = it.profiles + profile) }
        log.info("Saved game settings profile {} from {}: {} options{}", profile.id, instanceId, profile.options.size,
            if (profile.allavelClientConfig != null) " + Allavel Client config" else "")
        return profile
    }

    /** Builds a new profile from the current settings of [instance] without storing it. */
    private fun snapshot(instance: Instance, name: String, categories: Set<OptionCategory>, includeClientConfig: Boolean): GameProfile {
        val gameDir = instances.gameDir(instance.id)
        val options = readOptions(gameDir)
            ?: throw UserFacingException(UiText.of(GameProfilesStrings.noOptions, instance.name))
        val captured = OptionsFile.capture(options, categories)
        val clientConfig = if (includeClientConfig) readClientConfig(gameDir) else null
        // A stored profile therefore always holds at least one option or a client config.
        if (captured.isEmpty() && clientConfig == null) {
            throw UserFacingException(UiText.of(GameProfilesStrings.nothingToSave))
        }
        val now = clock()
        return GameProfile(
            id = newId(), name = cleanName(name).ifEmpty { instance.name }, createdAt = now, updatedAt = now,
            sourceMinecraftVersion = instance.minecraftVersion, dataVersion = OptionsFile.dataVersion(options),
            categories = categories, options = captured, allavelClientConfig = clientConfig,
        )
    }

    fun rename(id: String, name: String) {
        // Names that are empty after cleaning are ignored. An unknown id leaves every profile
        // unchanged.
        val clean = cleanName(name).ifEmpty { return }
        store.update { file ->
            file.copy(profiles = file.profiles.map { if (it.id == id) it.copy(name = clean, updatedAt = clock()) else it })
        }
    }

    /**
     * Moves a profile to the trash (as JSON) and drops it from the index, clearing the auto-apply profile if it
     * pointed to it. Returns the trash path, or null when there is no such profile.
     */
    fun delete(id: String): Path? {
        val profile = get(id) ?: return null
        // Stage the profile as a hidden JSON file so the trash can take it.
        val staging = Files.createDirectories(root).resolve(".${id}.json")
        Files.writeString(staging, launcherJson.encodeToString(GameProfile.serializer(), profile))
        val trashed = trash.move(staging, TRASH_PROFILES, profile.name)
        // Drop it from the index and clear a matching auto-apply reference.
        store.update {
            // Clears autoApplyProfileId when it names the deleted profile, so the first-start hook
            // never points at a missing entry.
            it.copy(profiles = it.profiles.filterNot { p -> p.id == id },
                autoApplyProfileId = it.autoApplyProfileId.takeUnless { f -> f == id })
        }
        return trashed
    }

    /** Sets or clears (null) the auto-apply profile. */
    fun setAutoApply(id: String?): GameProfilesFile = store.update {
        // Only ids present in the index are accepted.
        it.copy(autoApplyProfileId = id?.takeIf { f -> f in it.profiles.map(GameProfile::id) })
    }

    /** Adds a fully prepared profile after cleaning its name and options. Replaces an entry with the same id. */
    fun put(profile: GameProfile) {
        // The id becomes part of a file name in delete, so only ids of the exact ID form are
        // accepted.
        require(ID.matches(profile.id)) { "Bad profile id: ${profile.id}" }
        val normalized = profile.copy(
            name = cleanName(profile.name).ifEmpty { "Profile" },
            options = profile.options.filter { (k, v) ->
                k != "version" && OptionsFile.isValidKey(k) && OptionsFile.isValidValue(v)
            },
        )
        // A profile with an existing id is removed and re-added at the end of the list.
        store.update { it.copy(profiles = it.profiles.filterNot { p -> p.id == normalized.id } + normalized) }
    }

    /** Applies the library profile [profileId] to [instanceId]. */
    fun apply(profileId: String, instanceId: String, includeClientConfig: Boolean = true): ApplyResult {
        val profile = get(profileId) ?: throw UserFacingException(UiText.of(GameProfilesStrings.profileMissing))
        return applyProfile(profile, instances.require(instanceId), includeClientConfig)
    }

    /** Applies the settings of instance [from] to instance [to] **without** a library entry in between. */
    fun copy(from: String, to: String, categories: Set<OptionCategory>, includeClientConfig: Boolean): ApplyResult {
        require(from != to) { "Copy needs two different instances" }
        // The snapshot is never put into the index. It fails like capture when the source has no
        // readable options.txt or nothing to save.
        val source = snapshot(instances.require(from), "", categories, includeClientConfig)
        return applyProfile(source, instances.require(to), includeClientConfig)
    }

    /**
     * Applies [profile] into [instance]: merges `options.txt`, and writes/replaces [CLIENT_CONFIG] when the profile
     * carries it and the caller agreed — existing files go to the trash beforehand. Empty profiles don't create an
     * options.txt. Fails while the instance is running, unless [checkRunning] is false.
     */
    private fun applyProfile(profile: GameProfile, instance: Instance, includeClientConfig: Boolean, checkRunning: Boolean = true): ApplyResult {
        // Only beforeFirstStart passes checkRunning = false, because it runs while the instance is
        // starting.
        if (checkRunning && isRunning(instance.id)) {
            throw UserFacingException(UiText.of(GameProfilesStrings.runningRefused, instance.name))
        }
        val gameDir = instances.gameDir(instance.id)
        // Before the first start the game dir may not exist yet.
        Files.createDirectories(gameDir)
        val optionsPath = gameDir.resolve("options.txt")
        // NOFOLLOW_LINKS makes a symbolic link count as no file, so it is neither read nor backed
        // up.
        val current = if (Files.isRegularFile(optionsPath, LinkOption.NOFOLLOW_LINKS)) Files.readString(optionsPath) else null
        val merged = OptionsFile.merge(current, profile.options, profile.dataVersion, OptionsFile.usesKeyCodes(instance.minecraftVersion))
        var previousOptionsBackup: Path? = null
        // Writes only when the profile carries options and the merge changed the text, so an empty
        // profile never creates options.txt. The old file is copied to the trash before it is
        // overwritten.
        if (profile.options.isNotEmpty() && merged.text != current) {
            if (current != null) previousOptionsBackup = toTrash(optionsPath, "${instance.name} options.txt")
            writeAtomically(optionsPath, merged.text)
        }
        var appliedClientConfig = false
        val clientConfig = profile.allavelClientConfig
        // A config that is not a JSON object is skipped without an error, and the result then
        // reports clientConfig = false.
        if (includeClientConfig && clientConfig != null && validClientConfig(clientConfig)) {
            val configPath = gameDir.resolve(CLIENT_CONFIG)
            val existing = if (Files.isRegularFile(configPath, LinkOption.NOFOLLOW_LINKS)) Files.readString(configPath) else null
            if (existing != clientConfig) {
                if (existing != null) toTrash(configPath, "${instance.name} enzonicclient.json")
                Files.createDirectories(configPath.parent)
                writeAtomically(configPath, clientConfig)
            }
            // Also set when the existing file already matched and nothing was written.
            appliedClientConfig = true
        }
        log.info("Applied game settings to {}: {} changed, {} unknown to {}, {} incompatible{}",
            instance.id, merged.applied, merged.unknownToTarget.size, instance.minecraftVersion,
            merged.incompatible.size, if (appliedClientConfig) ", Allavel Client config" else "")
        return ApplyResult(merged.applied, merged.unknownToTarget, merged.incompatible,
            createdFile = current == null && profile.options.isNotEmpty(),
            clientConfig = appliedClientConfig, backup = previousOptionsBackup)
    }

    /**
     * Called by the launch use case *before* the very first Minecraft start of an instance (`options.txt` is missing):
     * applies the auto-apply profile when BETA is on and a profile is set. Returns the result so the caller
     * can log it.
     */
    fun beforeFirstStart(instance: Instance, gameDir: Path): ApplyResult? {
        if (!isEnabled()) return null
        // A stale id left in the index makes get return null, and the auto-apply is skipped.
        val profileId = store.value.autoApplyProfileId ?: return null
        val profile = get(profileId) ?: return null
        // Only a fully missing options.txt counts as a first start. A link with a missing target
        // still exists here and blocks the auto-apply.
        if (Files.exists(gameDir.resolve("options.txt"), LinkOption.NOFOLLOW_LINKS)) return null
        // Called while the instance is being started, so the running check is skipped.
        return applyProfile(profile, instance, includeClientConfig = true, checkRunning = false)
    }

    // === internals ==================================================================================

    /** options.txt of an instance, or null. Over a cap / not a file = null, never read. */
    private fun readOptions(gameDir: Path): Map<String, String>? {
        val path = gameDir.resolve("options.txt")
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return null
        // The size is checked before reading, so a file over 1 MiB is never loaded into memory.
        if (Files.size(path) > MAX_OPTIONS_BYTES) return null
        return OptionsFile.parse(Files.readAllBytes(path).toString(Charsets.UTF_8))
    }

    /** enzonicclient.json as readable text, or null when it's missing, too large or not a JSON object. */
    private fun readClientConfig(gameDir: Path): String? {
        val path = gameDir.resolve(CLIENT_CONFIG)
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return null
        if (Files.size(path) > MAX_CLIENT_CONFIG_BYTES) return null
        val text = Files.readString(path)
        return text.takeIf(::validClientConfig)
    }

    /** Moves a copy of [file] to the trash and returns the trash path. [file] itself stays untouched. */
    private fun toTrash(file: Path, label: String): Path {
        // The copy goes into a fresh temp dir under root so it keeps its own file name in the
        // trash. The original stays in place until writeAtomically replaces it.
        val temp = Files.createTempDirectory(Files.createDirectories(root), ".backup-")
        return try {
            trash.move(Files.copy(file, temp.resolve(file.fileName.toString()), StandardCopyOption.REPLACE_EXISTING), TRASH_OPTIONS, label)
        } finally {
            // In the invalid (non-empty) case it stays as an inert .backup- dir.
            runCatching { Files.deleteIfExists(temp) }
        }
    }

    private fun writeAtomically(file: Path, text: String) {
        // The temp file sits beside the target, so ATOMIC_MOVE stays within one directory and
        // readers see either the old or the new content, never a partial write.
        val tmp = file.resolveSibling(".${file.fileName}.tmp")
        Files.writeString(tmp, text)
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** A fresh, unused id: `g` + 15 hex digits (see [ID]). */
    private fun newId(): String {
        while (true) {
            // A UUID without dashes has 32 hex digits; the first 15 plus "g" give 16 characters,
            // matching ID. The loop retries on the rare collision with an existing profile.
            val id = "g" + UUID.randomUUID().toString().replace("-", "").take(15)
            if (get(id) == null) return id
        }
    }

    companion object {
        const val INDEX = "profiles.json"
        const val CLIENT_CONFIG = "config/enzonicclient.json"
        const val TRASH_OPTIONS = "options"
        const val TRASH_PROFILES = "game-profiles"
        const val MAX_OPTIONS_BYTES = 1_048_576L
        const val MAX_CLIENT_CONFIG_BYTES = 131_072L
        const val MAX_NAME = 64
        val ID = Regex("""^g[0-9a-f]{15}$""")

        /**
         * Strips control characters, trims, and caps the name at 64 chars. For example, "
         * Survival\n" becomes "Survival".
         */
        fun cleanName(name: String): String = name.filterNot(Char::isISOControl).trim().take(MAX_NAME)

        fun validClientConfig(text: String): Boolean =
            text.length <= MAX_CLIENT_CONFIG_BYTES &&
                runCatching { launcherJson.parseToJsonElement(text) is JsonObject }.getOrDefault(false)

        /** Wiring: store in the launcher root and the first-start hook. `isEnabled` reads the BETA
         * flag live on every call. */
        fun of(services: AppServices): GameProfiles = services.feature(GameProfiles::class) {
            GameProfiles(
                services.paths.root.resolve("game-profiles"), services.instances, services.trash,
                isRunning = { id -> id in services.launcher.running.value || services.launcher.session(id)?.state?.value?.isActive == true },
                isEnabled = { services.settings.current.isEnabled(BetaFeature.GAME_PROFILES) },
            ).also { profiles ->
                services.launcher.beforeGameStart.add { instance, gameDir ->
                    profiles.beforeFirstStart(instance, gameDir)?.let {
                        "Game settings profile applied to this first start: ${it.applied} settings" +
                            if (it.clientConfig) " + Allavel Client config" else ""
                    }
                }
            }
        }
    }
}
