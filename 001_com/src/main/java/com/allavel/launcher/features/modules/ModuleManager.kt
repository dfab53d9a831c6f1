package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.modules.ai.AllavelAiExtension
import com.allavel.launcher.features.modules.install.BundleIntegrityException
import com.allavel.launcher.features.modules.install.InstalledModule
import com.allavel.launcher.features.modules.install.ModuleRegistry
import com.allavel.launcher.features.modules.install.OfficialModules
import com.allavel.launcher.features.modules.market.MarketException
import com.allavel.launcher.features.modules.market.MarketModule
import com.allavel.launcher.features.modules.market.MarketVersion
import com.allavel.launcher.features.modules.market.ModulesMarketClient
import com.allavel.launcher.features.modules.runtime.AlwaysAllowStore
import com.allavel.launcher.features.modules.runtime.InvalidModuleException
import com.allavel.launcher.features.modules.runtime.ManifestValidator
import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleLogLevel
import com.allavel.launcher.features.modules.runtime.ModuleManifest
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.ModuleSource
import com.allavel.launcher.features.modules.runtime.ModuleState
import com.allavel.launcher.features.modules.runtime.PackageValidator
import com.allavel.launcher.features.modules.runtime.RuntimeListener
import com.allavel.launcher.features.modules.runtime.SemVer
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory

/**
 * Application-scoped hub of the module system: the source of truth for installed modules and their
 * live runtimes, the confirmation broker, the marketplace client, and the [ModuleHost] every runtime
 * is built against.
 *
 * Runtimes keep running while the Modules window is closed; the UI is only a view on this object.
 */
public class ModuleManager(
    public val services: AppServices,
) : AlwaysAllowStore, RuntimeListener {

    private val log = LoggerFactory.getLogger(ModuleManager::class.java)

    public val modulesDir: Path = services.paths.root.resolve("modules")
    public val registry: ModuleRegistry = ModuleRegistry(modulesDir.resolve("installed.json"))
    public val broker: ConfirmationBroker = ConfirmationBroker()
    public val market: ModulesMarketClient = ModulesMarketClient(services.http, services.endpoints.allavelApi)

    public val host: ModuleHost = ModuleHost(
        services = services,
        confirmer = broker,
        alwaysAllow = this,
        officialFactory = { runtime, sdk ->
            AllavelAiExtension(runtime, sdk, modulesDir.resolve(runtime.id))
        },
    )

    private val _runtimes = MutableStateFlow<Map<String, ModuleRuntime>>(emptyMap())

    /** Live runtimes keyed by module id. */
    public val runtimes: StateFlow<Map<String, ModuleRuntime>> = _runtimes.asStateFlow()

    private val _dev = MutableStateFlow<Map<String, DevModule>>(emptyMap())
    public val devModules: StateFlow<Map<String, DevModule>> = _dev.asStateFlow()

    /** A module id a `module` deep link wants opened; cleared by [consumeDeepLink]. */
    private val _deepLink = MutableStateFlow<String?>(null)
    public val pendingDeepLink: StateFlow<String?> = _deepLink.asStateFlow()

    /** In-memory always-allow grants of unpacked modules. */
    private val devAlwaysAllow = ConcurrentHashMap<String, MutableSet<String>>()

    @Volatile
    private var started = false

    /**
     * Idempotent boot: registers the `module` deep-link handler, restores every enabled installed
     * module as a live (window-less) runtime, and starts hot-reload.
     */
    public fun start() {
        // Later calls return at once, so handlers and hot-reload are registered only once.
        if (started) return
        started = true

        // A `module` deep link: ask the launcher to open the Modules window, then stash the id. In
        // this order the section is opened before the Modules screen pushes the module's page.
        services.deepLinks.register("module") { uri ->
            // The id is the first segment of the link's path.
            val id = uri.path.trim('/').substringBefore('/')
            if (id.matches(ManifestValidator.ID_REGEX)) {
                services.deepLinks.dispatch("allavel://open/${ModulesFeature.id}")
                _deepLink.value = id
            } else {
                services.notifier.error(UiText.of(CommonStrings.unsupportedLink, uri.toString()))
            }
        }

        // With no dialog host attached, a pending confirmation opens the Modules window so it can be answered.
        services.scope.launch {
            broker.pending.collect { pending ->
                if (pending.isNotEmpty() && dialogHosts.get() == 0) {
                    services.deepLinks.dispatch("allavel://open/${ModulesFeature.id}")
                }
            }
        }

        // Runs before any runtime is activated, so enabled modules boot from the refreshed files
        // rather than the replaced version.
        refreshBundledModules()

        registry.modules.filter { it.enabled }.forEach(::activateInstalled)

        DevHotReload(
            scope = services.scope,
            devModules = devModules,
            enabled = {
                val settings = services.settings.current
                settings.developerMode && settings.autoReloadModules &&
                    settings.isEnabled(BetaFeature.MODULE_SDK)
            },
            reload = ::reloadDev,
        ).start()
    }

    /**
     * Upgrades an installed first-party module whose pinned bundled build is NEWER than the installed
     * one, straight from this launcher's bundle – no store round-trip. Equal-or-newer installed builds
     * are left alone, and a build whose manifest introduces new permissions does NOT update itself
     * (the user must re-consent via the install flow).
     */
    private fun refreshBundledModules() {
        for (entry in registry.modules) {
            val pin = OfficialModules.bundledPin(entry.id) ?: continue
            // Only a strictly newer pin updates. For example, pin 1.2.0 over installed 1.1.0
            // compares > 0 and proceeds; installed 1.2.0 or 1.3.0 is skipped.
            if (SemVer.compare(pin.version, entry.version) <= 0) continue
            try {
                val prepared = prepareBundled(entry.id)
                // A pinned build asking for new permissions is skipped silently here. The
                // installed version keeps running until the user goes through the install flow.
                if (prepared.addedPermissions.isEmpty()) {
                    writeInstall(prepared)
                    log.info("Updated {} {} -> {} from the bundled package", entry.id, entry.version, pin.version)
                }
            } catch (e: Exception) {
                log.error("Could not update {} from the bundled package", entry.id, e)
            }
        }
    }

    /** The module id to open, one-shot – consumed when the window takes over navigation. */
    public fun consumeDeepLink(): String? = _deepLink.value.also { _deepLink.value = null }

    /** How many dialog hosts are currently attached. */
    private val dialogHosts = AtomicInteger()

    /** A dialog host attached. Returns the new count. */
    public fun dialogHostAttached(): Int = dialogHosts.incrementAndGet()

    /** A dialog host detached. Returns the new count. */
    public fun dialogHostDetached(): Int = dialogHosts.decrementAndGet()

    /**
     * Deactivates and shuts down every runtime. Bounded, so nothing blocks exit.
     */
    public fun close() {
        // Each runtime shuts down only after its own deactivation completes.
        val deactivating = _runtimes.value.values.map { rt -> rt.deactivate().thenRun { rt.shutdown() } }
        // A timeout or failure is swallowed, so exit proceeds after at most 3 seconds.
        runCatching {
            CompletableFuture.allOf(*deactivating.toTypedArray()).get(3, TimeUnit.SECONDS)
        }
    }

    /** The on-disk folder an installed module runs from. */
    public fun installedDir(entry: InstalledModule): Path = modulesDir.resolve(entry.id).resolve(entry.version)

    private fun readManifest(dir: Path) =
        ManifestValidator.parse(Files.readAllBytes(dir.resolve("module.json"))) { path ->
            val file = dir.resolve(path)
            // The validator receives each referenced path's size, or null when that path is not a
            // regular file.
            if (Files.isRegularFile(file)) Files.size(file) else null
        }

    private fun installedSource(entry: InstalledModule): ModuleSource {
        val dir = installedDir(entry)
        val manifest = readManifest(dir)
        // "Official" is runtime trust granted ONLY to the AI module whose installed files still match
        // the pinned build.
        val official = entry.official && entry.id == "allavel-ai" &&
            OfficialModules.installedFilesMatch(entry.id, entry.version, dir)
        return ModuleSource(
            manifest = manifest,
            dir = dir,
            storageFile = modulesDir.resolve(entry.id).resolve("storage.json"),
            official = official,
            dev = false,
        )
    }

    /** Build and activate the runtime of an installed module (no-op while a dev module shadows the id). */
    private fun activateInstalled(entry: InstalledModule) {
        // A loaded dev module owns the id; the installed copy stays dormant until the dev module
        // is unloaded.
        if (_dev.value.containsKey(entry.id)) return
        val source = try {
            installedSource(entry)
        } catch (t: Exception) {
            log.error("Installed module {} is unreadable", entry.id, t)
            // Falls back to the exception text when there is no message, so the notice is never
            // blank.
            services.notifier.error(UiText.of(ModulesStrings.moduleUnreadable, entry.name, t.message ?: t.toString()))
            return
        }
        startRuntime(source)
    }

    private fun startRuntime(source: ModuleSource): ModuleRuntime {
        val runtime = ModuleRuntime(source, host, this)
        // The runtime is listed before activate() runs, so it is visible in runtimes during its
        // own activation.
        _runtimes.update { it + (source.manifest.id to runtime) }
        runtime.activate()
        return runtime
    }

    /**
     * Deactivates and removes the live runtime of [id] — never the registry entry (use [setEnabled] for
     * enable/disable, [uninstall] for removal).
     */
    private suspend fun stopRuntime(id: String) {
        val runtime = _runtimes.value[id] ?: return
        // The runtime leaves the map before the wait for deactivation, so lookups stop finding it
        // while it winds down.
        _runtimes.update { it - id }
        withContext(Dispatchers.IO) { runtime.deactivate().join() }
    }

    /** Restarts one module. */
    public suspend fun restart(id: String) {
        val old = _runtimes.value[id] ?: return
        stopRuntime(id)
        val entry = registry.get(id)
        // A dev module, or one whose registry row is gone, restarts from its old source. Otherwise
        // the manifest and official check are re-read from disk. If that read fails, the runtime
        // stays stopped and an error is shown.
        if (old.source.dev || entry == null) startRuntime(old.source) else activateInstalled(entry)
    }

    /** Enables or disables an installed module: disabling stops its runtime, enabling boots it. */
    public suspend fun setEnabled(id: String, enabled: Boolean) {
        val entry = registry.get(id) ?: return
        // The registry is written first. The captured entry is the old row, hence the explicit
        // copy with enabled = true below.
        registry.update(id) { it.copy(enabled = enabled) }
        if (enabled) {
            val live = _runtimes.value[id]
            when {
                live == null -> activateInstalled(entry.copy(enabled = true))
                // An errored or disabled runtime is still in the map, so it is rebuilt rather than
                // treated as live.
                live.state.value is ModuleState.Errored || live.state.value == ModuleState.Disabled -> restart(id)
                else -> Unit // already live
            }
        } else if (!_dev.value.containsKey(id)) {
            stopRuntime(id)
        }
    }

    /**
     * Downloads and fully validates a marketplace module — manifest, declared checksum, and package
     * structure — WITHOUT touching the install roots, so the consent dialog can show exactly what the
     * install will trust.
     */
    public suspend fun prepareInstall(slug: String, version: String? = null): PreparedInstall {
        // A bundled first-party module is loaded from the bundle and verified. A different version
        // or an unbundled module falls through to the store.
        val bundledPin = OfficialModules.bundledPin(slug)
        // The bundle serves only an unspecified version or exactly the pinned one; any other
        // version goes to the store.
        if (bundledPin != null && (version == null || version == bundledPin.version)) {
            return withContext(Dispatchers.IO) { prepareBundled(slug) }
        }
        return prepareFromStore(slug, version)
    }

    internal suspend fun prepareFromStore(slug: String, version: String? = null): PreparedInstall =
        withContext(Dispatchers.IO) {
            val info = try {
                market.module(slug)
            } catch (e: IOException) {
                throw UserFacingException(UiText.of(ModulesStrings.marketUnreachable, e.message ?: e.toString()), e)
            } ?: throw UserFacingException(UiText.of(ModulesStrings.moduleNotFound, slug))
            // Install exactly the requested version when one is given, else the latest — and only one
            // of the listed versions.
            val v = (version ?: info.latestVersion)
                ?.let { pinned -> info.versions.firstOrNull { it.version == pinned } }
                ?: throw UserFacingException(UiText.of(ModulesStrings.noApprovedVersion, info.name))
            val download = try {
                market.download(slug, v.version)
            } catch (e: MarketException) {
                throw UserFacingException(UiText.of(ModulesStrings.downloadFailed, e.message ?: e.code), e)
            } catch (e: IOException) {
                throw UserFacingException(UiText.of(ModulesStrings.downloadFailed, e.message ?: e.toString()), e)
            }
            val actualSha = Hashing.sha256(download.bytes)
            val expectedShas = listOfNotNull(
                download.headerSha256,
                v.sha256.lowercase().takeIf { it.isNotBlank() },
            )
            // Both the transfer header's checksum and the listed version's checksum must equal the
            // hash of the bytes. When neither is present the list is empty and the download is
            // refused rather than accepted unchecked.
            if (expectedShas.isEmpty() || expectedShas.any { actualSha != it }) {
                throw UserFacingException(UiText.of(ModulesStrings.checksumMismatch, info.name))
            }

            val pkg = try {
                PackageValidator.validateZip(download.bytes, expectedId = slug)
            } catch (e: InvalidModuleException) {
                throw UserFacingException(UiText.of(ModulesStrings.invalidPackage, e.problem), e)
            }
            // Example: launcher 2.0.0 against minLauncher 2.1.0 compares < 0, so the install is
            // refused before anything is written.
            if (SemVer.compare(AppInfo.version, pkg.manifest.minLauncher) < 0) {
                throw UserFacingException(
                    UiText.of(ModulesStrings.needsNewerLauncher, info.name, pkg.manifest.minLauncher, AppInfo.version),
                )
            }
            // Official status needs both the store's flag and a pin matching the actual hash of
            // these exact bytes. A store flag alone is not enough.
            val official = info.official && OfficialModules.pinFor(pkg.manifest.id, actualSha) != null
            PreparedInstall(
                module = info,
                version = v,
                pkg = pkg,
                sha256 = actualSha,
                official = official,
                existing = registry.get(pkg.manifest.id),
            )
        }

    /**
     * Builds a [PreparedInstall] from the module bundled into THIS launcher build: the ZIP is verified
     * by [OfficialModules.bundled] and structure-validated exactly like a store download — so the same
     * consent flow and [completeInstall] apply.
     */
    public fun prepareBundled(id: String): PreparedInstall {
        val bundle = try {
            OfficialModules.bundled(id)
        } catch (e: BundleIntegrityException) {
            log.error("Bundled package of {} failed verification", id, e)
            throw UserFacingException(UiText.of(ModulesStrings.bundleDamaged, id), e)
        } ?: throw UserFacingException(UiText.of(ModulesStrings.moduleNotFound, id))

        val pkg = try {
            PackageValidator.validateZip(bundle.bytes, expectedId = id)
        } catch (e: InvalidModuleException) {
            throw UserFacingException(UiText.of(ModulesStrings.invalidPackage, e.problem), e)
        }
        // A bundle whose manifest disagrees with its own pin is refused rather than mislabelled.
        if (pkg.manifest.version != bundle.pin.version) {
            throw UserFacingException(UiText.of(ModulesStrings.bundleDamaged, id))
        }
        if (SemVer.compare(AppInfo.version, pkg.manifest.minLauncher) < 0) {
            throw UserFacingException(
                UiText.of(ModulesStrings.needsNewerLauncher, pkg.manifest.name, pkg.manifest.minLauncher, AppInfo.version),
            )
        }
        // The recorded checksum is the pin's, lowercased, matching how the store path's listed
        // checksum is normalised.
        val sha = bundle.pin.sha256.lowercase()
        val module = MarketModule(
            slug = id,
            name = pkg.manifest.name,
            description = pkg.manifest.description,
            official = true,
            latestVersion = pkg.manifest.version,
        )
        val version = MarketVersion(version = pkg.manifest.version, sha256 = sha, sizeBytes = bundle.bytes.size.toLong())
        return PreparedInstall(module, version, pkg, sha, official = true, existing = registry.get(id), fromBundle = true)
    }

    /**
     * Writes a prepared install to disk and registers it; an update keeps the previous enabled state,
     * a new install starts enabled.
     */
    public suspend fun completeInstall(prepared: PreparedInstall): InstalledModule = withContext(Dispatchers.IO) {
        val id = prepared.manifest.id
        // A running installed (non-dev) copy is stopped before its files are replaced.
        if (_runtimes.value.containsKey(id) && id !in _dev.value) stopRuntime(id)
        val entry = writeInstall(prepared)
        // Only an enabled entry is activated, so a disabled install is written but not started.
        if (entry.enabled) activateInstalled(entry)
        entry
    }

    /**
     * The synchronous core of [completeInstall]: unpacks the prepared bytes and writes the registry
     * row.
     */
    private fun writeInstall(prepared: PreparedInstall): InstalledModule {
        val manifest = prepared.manifest
        val previous = registry.get(manifest.id)
        // Each version unpacks into its own folder, and the registry row is written only after the
        // unpack. If the unpack throws, the registry still points at the previous, intact version.
        val dir = modulesDir.resolve(manifest.id).resolve(manifest.version)
        PackageValidator.install(prepared.pkg, dir)

        val entry = InstalledModule(
            id = manifest.id,
            name = manifest.name,
            version = manifest.version,
            enabled = previous?.enabled ?: true,
            installedAtMillis = System.currentTimeMillis(),
            sha256 = prepared.sha256,
            official = prepared.official,
            // Trust stays for permissions it covered only: a manifest that newly asks for something is
            // prompted afresh.
            alwaysAllow = previous?.alwaysAllow?.intersect(manifest.permissions.toSet()) ?: emptySet(),
            approvedPermissions = manifest.permissions,
        )
        registry.put(entry)

        // Delete the replaced version's folder once the registry points at the new one.
        if (previous != null && previous.version != manifest.version) {
            // Skipped when the version is unchanged: the reinstall went into the same folder, so
            // deleting it would remove the live files.
            FileTrees.deleteRecursively(installedDir(previous))
        }
        return entry
    }

    /** Stops the runtime (unless it's a dev module), deletes all files and storage, and removes the registry entry. */
    public suspend fun uninstall(id: String) {
        withContext(Dispatchers.IO) {
            // Dev runtimes are left running. The delete removes every version folder and both
            // storage files, including storage.dev.json of a dev module with the same id.
            if (!_dev.value.containsKey(id)) stopRuntime(id)
            registry.remove(id)
            val moduleRoot = modulesDir.resolve(id)
            FileTrees.deleteRecursively(moduleRoot)
        }
    }

    /**
     * Resolves the newest version above the installed one, from the store and the bundled pin. While a
     * bundled pin exists, a store build counts only if it is official and pinned, and an unreachable
     * store is tolerated.
     */
    public suspend fun availableUpdate(id: String): MarketVersion? {
        val installed = registry.get(id) ?: return null
        val bundledPin = OfficialModules.bundledPin(id)
        val storeVersion = try {
            market.module(id)?.let { module ->
                module.latestVersion?.let { module.versions.firstOrNull { version -> version.version == it } }
                    ?.takeIf { version ->
                        bundledPin == null || (module.official && OfficialModules.pinFor(id, version.sha256) != null)
                    }
            }
        } catch (e: IOException) {
            // An unreachable store is an error only when no bundled pin could answer instead.
            if (bundledPin == null) throw e else null
        }
        return listOfNotNull(
            storeVersion,
            bundledPin?.let { MarketVersion(version = it.version, sha256 = it.sha256, sizeBytes = it.size) },
        )
            .filter { SemVer.compare(it.version, installed.version) > 0 }
            .maxWithOrNull { a, b -> SemVer.compare(a.version, b.version) }
    }

    public fun setInSidebar(id: String, show: Boolean) {
        registry.update(id) { it.copy(showInSidebar = show) }
    }

    /**
     * Forgets the always-allow of [permission] for a module, both the persisted grant of the
     * installed module and the in-memory grant of a dev module.
     */
    public fun revokeAlwaysAllow(id: String, permission: String) {
        // Revokes both stores, since the same id may have an installed grant and a dev grant.
        registry.update(id) { it.copy(alwaysAllow = it.alwaysAllow - permission) }
        devAlwaysAllow[id]?.remove(permission)
    }

    // ---- developer mode / unpacked modules -------------------------------------------------------

    /** Read-only peek at an unpacked folder for the load/review flow (never installs, never starts anything). */
    public fun validateUnpacked(folder: Path): PackageValidator.ValidatedPackage = try {
        PackageValidator.validateFolder(folder).also { pkg ->
            if (SemVer.compare(AppInfo.version, pkg.manifest.minLauncher) < 0) {
                throw UserFacingException(
                    UiText.of(ModulesStrings.needsNewerLauncher, pkg.manifest.name, pkg.manifest.minLauncher, AppInfo.version),
                )
            }
        }
    } catch (e: InvalidModuleException) {
        throw UserFacingException(UiText.of(ModulesStrings.invalidPackage, e.problem), e)
    }

    /**
     * Registers an unpacked module under its manifest id and starts it from [folder] itself (nothing is
     * copied into the modules folder): storage lives in `storage.dev.json` under the modules folder,
     * trust is in-memory, the `dev` flag is forced. Re-loading an already loaded id replaces it.
     */
    public suspend fun loadUnpacked(folder: Path, manifest: ModuleManifest) {
        // This also stops an installed runtime of the same id, which stays dormant while the dev
        // module is loaded.
        stopRuntime(manifest.id) // re-load replaces any previous runtime of this id
        // toRealPath resolves symlinks and throws IOException if the folder no longer exists, so
        // nothing is registered for a missing folder.
        val real = folder.toRealPath()
        _dev.update { it + (manifest.id to DevModule(manifest.id, real, manifest)) }
        startRuntime(
            ModuleSource(
                manifest = manifest,
                dir = real,
                storageFile = modulesDir.resolve(manifest.id).resolve("storage.dev.json"),
                official = false,
                dev = true,
            ),
        )
    }

    /**
     * Re-reads and re-validates a loaded module's folder for a reload. Off the main thread by contract:
     * validation reads the folder. The new identity must still be the loaded one — a folder mutated
     * into another module is refused. Returns the new manifest and the permissions it adds.
     */
    public fun prepareReload(id: String): Pair<ModuleManifest, Set<String>> {
        val dev = _dev.value[id] ?: throw UserFacingException(UiText.of(ModulesStrings.moduleNotFound, id))
        val manifest = validateUnpacked(dev.folder).manifest
        if (manifest.id != id) {
            throw UserFacingException(
                UiText.of(ModulesStrings.invalidPackage, "module.json id changed from \"$id\" to \"${manifest.id}\""),
            )
        }
        // Example: previously [a, b], now [a, b, c] gives {c}. Removed permissions are not
        // reported.
        return manifest to (manifest.permissions.toSet() - dev.manifest.permissions.toSet())
    }

    /** Swaps a loaded module's manifest and restarts its runtime from the same folder. */
    public suspend fun reload(id: String, manifest: ModuleManifest) {
        val dev = _dev.value[id] ?: return
        stopRuntime(id)
        // The dev map is updated after the old runtime stops, so the new manifest never sits
        // beside the old runtime.
        _dev.update { it + (id to dev.copy(manifest = manifest)) }
        startRuntime(
            ModuleSource(
                manifest = manifest,
                dir = dev.folder,
                storageFile = modulesDir.resolve(id).resolve("storage.dev.json"),
                official = false,
                dev = true,
            ),
        ).log.add(ModuleLogLevel.INFO, "Reloaded from ${dev.folder}")
    }

    /**
     * Re-reads and re-validates the folder, and restarts the runtime if the module.json still
     * describes the same module. New permissions go through the consent dialog
     * ([DevConsentRequests]); a declined reload leaves the runtime untouched.
     */
    public suspend fun reloadDev(id: String) {
        try {
            // prepareReload reads the folder, so it is kept off the caller's thread.
            val (manifest, added) = withContext(Dispatchers.IO) { prepareReload(id) }
            if (added.isNotEmpty()) {
                // Nothing is stopped until consent is granted; a declined request leaves the
                // current runtime running.
                DevConsentRequests.request(
                    DevConsentRequest(manifest, added, onAccept = { reload(id, manifest) }),
                )
            } else {
                reload(id, manifest)
                services.notifier.info(UiText.of(ModulesStrings.reloadedToast, manifest.name))
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            services.notifier.error(t.toUiText())
        }
    }

    /** Unloads one dev module. An enabled installed module sharing the id restarts. */
    public suspend fun unload(id: String) {
        if (!_dev.value.containsKey(id)) return
        stopRuntime(id)
        _dev.update { it - id }
        devAlwaysAllow.remove(id)
        // The installed copy comes back only if it is still enabled in the registry.
        registry.get(id)?.takeIf { it.enabled }?.let(::activateInstalled)
    }

    /** Quits developer mode: unloads every dev module. */
    public suspend fun unloadAllDev() {
        // A copy of the keys, because unload removes entries from the map being iterated.
        for (id in _dev.value.keys.toList()) unload(id)
    }

    // ---- AlwaysAllowStore ------------------------------------------------------------------------

    override fun isAlwaysAllowed(moduleId: String, dev: Boolean, permission: String): Boolean =
        if (dev) devAlwaysAllow[moduleId]?.contains(permission) == true
        else registry.get(moduleId)?.alwaysAllow?.contains(permission) == true

    override fun setAlwaysAllowed(moduleId: String, dev: Boolean, permission: String) {
        if (dev) {
            // A concurrent set, because grants can be added and revoked from different threads.
            devAlwaysAllow.getOrPut(moduleId) { ConcurrentHashMap.newKeySet() }.add(permission)
        } else {
            registry.update(moduleId) { it.copy(alwaysAllow = it.alwaysAllow + permission) }
        }
    }

    // ---- RuntimeListener -------------------------------------------------------------------------

    override fun onHandlerError(runtime: ModuleRuntime, message: String) {
        services.notifier.error(UiText.of(ModulesStrings.handlerError, runtime.manifest.name, message))
    }

    override fun onAutoDisabled(runtime: ModuleRuntime) {
        services.scope.launch {
            if (_dev.value.containsKey(runtime.manifest.id)) {
                services.notifier.error(UiText.of(ModulesStrings.autoDisabled, runtime.manifest.name))
            } else {
                // Disable persistently until the user re-enables it.
                registry.update(runtime.manifest.id) { it.copy(enabled = false) }
                services.notifier.error(UiText.of(ModulesStrings.autoDisabled, runtime.manifest.name))
            }
            // A runtime already in the Errored state is left as it is rather than stopped.
            if (runtime.state.value !is ModuleState.Errored) stopRuntime(runtime.manifest.id)
        }
    }
}

/** A fully prepared install – verified and validated; nothing written to disk yet. */
public data class PreparedInstall(
    val module: MarketModule,
    val version: MarketVersion,
    val pkg: PackageValidator.ValidatedPackage,
    val sha256: String,
    /** Official status confirmed by a checksum pin. */
    val official: Boolean,
    val existing: InstalledModule?,
    /** True when the bytes came from this launcher's bundle rather than the store. */
    val fromBundle: Boolean = false,
) {
    val manifest: ModuleManifest get() = pkg.manifest

    /** Permissions the module newly requests compared to the installed version (all of them on first install). */
    val addedPermissions: Set<String>
        get() = manifest.permissions.toSet() - (existing?.approvedPermissions ?: emptySet())

    /** Consent is needed on a first install or when permissions are added. */
    val needsConsent: Boolean get() = existing == null || addedPermissions.isNotEmpty()
}
