package com.allavel.launcher.core.update

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.requireSuccess
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.storage.AtomicFiles
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * In-app update of the launcher itself: checks the signed manifest, downloads the
 * matching installer (SHA-256-verified, verified again at install time) and hands
 * off to the installer for this platform.
 *
 * **Windows.** [install] writes a pending record, starts a **detached helper**
 * ([UpdateInstallers]) and quits the launcher.
 *
 * **macOS / Linux.** The installer is opened and the actual step is left to the
 * user ([UpdateState.ManualStep]). A writable AppImage is the exception: it
 * replaces itself in place ([replaceAppImage]).
 *
 * Development runs (no packaged executable) can check but never install.
 */
class LauncherUpdates(
    private val http: HttpClient,
    private val downloader: Downloader,
    private val tasks: BackgroundTasks,
    private val notifier: Notifier,
    private val settings: SettingsRepository,
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    /** Where verified installers / the Windows helper logs live. */
    val updatesDir: Path,
    /** Version actually running. */
    private val currentVersion: String = AppInfo.version,
    /** Manifest URL; its signature is fetched from the same URL plus `.sig`. */
    private val manifestUrl: String = "https://launcher.vendor.example/download/latest.json",
    private val urlPolicy: UpdateUrlPolicy = UpdateUrlPolicy(),
    /** Public key the manifest must be signed with. */
    private val publicKey: String = "MCowBQYDK2VwAyEAHB5jPJlbagLJ3tdiqr/uoEfvPR0qHXONY7QxEUSuZ3A=",
    /**
     * The launcher executable to replace. Resolved from jpackage's own property, so
     * it is correct no matter where the user installed the app. Null in development.
     */
    private val packagedExecutable: Path? = System.getProperty("jpackage.app-path")
        ?.takeIf { it.isNotBlank() }
        ?.let(Paths::get),
    private val processStarter: (List<String>, File?) -> Unit = Companion::startDetached,
    /** Closes the launcher so the installer can replace it. */
    var exitApp: () -> Unit = {},
    /** How this copy was installed — decides who is allowed to update it. */
    val channel: InstallChannel = InstallChannels.detectInstalled(platform.os),
    /** True only when `file` can be swapped in place without privileges. */
    private val canReplaceAppImage: (Path) -> Boolean = AppImageUpdate::canReplace,
    /**
     * Whether a networked rollout cohort is alive for `(rollout, platform)` — see
     * [StagedRollouts.selected]. Null disables staged releases entirely: every
     * user waits for the stable channel.
     */
    private val rolloutHealth: (suspend (rollout: String, platform: String) -> Boolean)? = null,
) {
    private val log = LoggerFactory.getLogger(LauncherUpdates::class.java)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Versions the user deferred this session ("later" — re-shown on manual check). */
    private val _laterFor = MutableStateFlow<Set<String>>(emptySet())
    val laterFor: StateFlow<Set<String>> = _laterFor.asStateFlow()

    /** Last item the signed manifest actually offered — install never trusts more. */
    @Volatile
    private var verified: AvailableUpdate? = null

    /** True for a packaged build; development runs can check but not install. */
    fun isPackaged(): Boolean = packagedExecutable != null

    /**
     * Background check at startup: reports the outcome of a previous install, then
     * checks for a newer version unless this is a development run or checks are
     * turned off in Settings.
     */
    fun startAutoCheck(): Job = scope.launch {
        // Reported first, so a failing check below cannot hide it.
        runCatching { reportPreviousInstall() }
            .onFailure { t -> log.warn("Reading the previous update result failed", t) }
        // Always log how this copy is installed and how it gets updated.
        log.info("Install channel: {} (updates via {})", channel, route())
        when {
            // A development run is never checked, whatever the setting.
            !isPackaged() -> log.info("Update check skipped: development run")
            !settings.current.checkForUpdates -> log.info("Update check skipped: turned off in Settings")
            else -> check(manual = false)
        }
    }

    /**
     * Asks the signed manifest whether a newer launcher exists. A manual check always
     * reports; the background check stays silent for a version the user already
     * skipped. ([UpdateState.Ready] / [UpdateState.ManualStep] / [UpdateState.Replaced]
     * keep that result until the file is dealt with.)
     */
    suspend fun check(manual: Boolean): UpdateState {
        val held = _state.value
        // A downloaded or handed-off file is never replaced by a fresh check, even a manual one.
        // The held state is returned as is and no notification is shown.
        if (held is UpdateState.Ready || held is UpdateState.ManualStep || held is UpdateState.Replaced) return held

        _state.value = UpdateState.Checking
        val result = try {
            val manifest = withContext(Dispatchers.IO) { fetchVerifiedManifest() }
            // One selector serves both the stable and the staged pick, so both are filtered by the
            // same platform, URL policy and channel.
            val pick = { chosen: UpdateManifest ->
                UpdateManifests.select(chosen, platform, urlPolicy, channel)
            }
            val stable = pick(manifest)
            // A staged release is considered only for early-update users and only
            // when a rollout health check is available; the stable offer stays the
            // fallback.
            val staged = rolloutHealth
                ?.takeIf { settings.current.earlyUpdates }
                ?.let { healthy ->
                    StagedRollouts.selected(
                        manifest, stable, currentVersion,
                        settings.current.installId, pick, healthy,
                    )
                }
            if (staged != null) {
                // The percent is logged as null when the manifest has no rollout block.
                log.info("Staged rollout: offering {} ({}% of launchers)", staged.version, manifest.rollout?.percent)
            }
            // Resolve the transport route now that the channel is known, so the
            // dialog can word the step precisely.
            val u = (staged ?: stable)?.copy(route = route())
            // Only a newer item is kept as `verified`, so an equal or older version can never pass
            // requireVerified. A check that offers nothing sets it back to null.
            verified = u?.takeIf { SemVer.isNewer(it.version, currentVersion) }
            when {
                u == null -> UpdateState.NotPublished
                !SemVer.isNewer(u.version, currentVersion) -> UpdateState.UpToDate(currentVersion)
                // "Skip this version" is honoured for the automatic check only;
                // a manual check always reports.
                !manual && settings.current.skippedUpdateVersion == u.version ->
                    UpdateState.UpToDate(currentVersion)
                else -> UpdateState.Available(u)
            }
        } catch (ce: CancellationException) {
            // On cancellation the state goes back to Idle rather than staying at Checking;
            // `verified` keeps whatever the last completed check set.
            _state.value = UpdateState.Idle
            throw ce
        } catch (t: Throwable) {
            // Clearing the offer on failure means an update object from an earlier successful
            // check can no longer be installed.
            verified = null
            log.warn("Update check failed", t)
            UpdateState.Failed(UiText.of(UpdateStrings.checkFailed) + UiText.Raw(": ") + t.toUiText())
        }
        _state.value = result
        log.info("Update check ({}): {}", if (manual) "manual" else "automatic", result)

        if (manual) when (result) {
            is UpdateState.UpToDate -> notifier.info(UiText.of(UpdateStrings.upToDate, currentVersion))
            UpdateState.NotPublished -> notifier.info(UiText.of(UpdateStrings.nothingForPlatform))
            is UpdateState.Failed -> notifier.error(result.message)
            is UpdateState.Available -> showAgain(result.update)
            else -> Unit
        }
        return result
    }

    /**
     * Fetch `latest.json` **together with** its detached signature
     * (`latest.json.sig`) and only hand the manifest bytes to
     * [UpdateManifests.parse] once the signature checks out — before any URL,
     * size or SHA-256 inside is trusted. Missing or invalid signature →
     * [UserFacingException].
     */
    private suspend fun fetchVerifiedManifest(): UpdateManifest {
        val bytes = fetchVerifiedManifestBytes(manifestUrl)
        // Any failure fetching the signature becomes null, so it is logged as "missing" and
        // refused like an invalid one. A failure fetching the manifest itself is not caught here
        // and ends the check as Failed.
        val signature = runCatching { fetchVerifiedManifestBytes("$manifestUrl.sig").decodeToString() }.getOrNull()
        val sigOk = UpdateSignature.verify(bytes, signature, publicKey)
        // On failure, log whether the signature was missing or invalid and how much arrived.
        if (!sigOk) log.warn(
            "latest.json signature {} (fetched {} bytes); update ignored",
            if (signature == null) "missing" else "invalid", bytes.size,
        )
        if (!sigOk) throw UserFacingException(UiText.of(UpdateStrings.unsigned))
        return UpdateManifests.parse(bytes.decodeToString())
    }

    private suspend fun fetchVerifiedManifestBytes(url: String): ByteArray {
        // Must never be served from cache: the manifest controls trust decisions.
        val response = http.getWithRetry(url) { header("Cache-Control", "no-cache") }.requireSuccess()
        val body = response.readRawBytes()
        // The whole body is read before the size is compared, and an oversized manifest or
        // signature is reported with the same text as an unsigned one. The limit is 1_048_576
        // bytes, which is 1 MiB.
        if (body.size > MAX_MANIFEST_BYTES) throw UserFacingException(UiText.of(UpdateStrings.unsigned))
        return body
    }

    /** "Later" for this session — the badge stays, the prompt does not come back. */
    fun later(update: AvailableUpdate) {
        // Adding a version that is already deferred changes nothing.
        _laterFor.update { it + update.version }
    }

    /** Re-open the offer for [update] (a manual check does this automatically). */
    fun showAgain(update: AvailableUpdate) {
        _laterFor.update { it - update.version }
    }

    /** Acknowledge a terminal hand-off state ([UpdateState.ManualStep] or [UpdateState.Replaced]). */
    fun dismiss() {
        // Ready is not cleared here; only the two hand-off states return to Idle.
        if (_state.value is UpdateState.ManualStep || _state.value is UpdateState.Replaced) {
            _state.value = UpdateState.Idle
        }
    }

    /** How THIS update reaches the launcher for THIS install channel. */
    private fun route(): UpdateRoute = when (val ch = channel) {
        InstallChannel.Standard -> UpdateRoute.INSTALLER
        is InstallChannel.Flatpak -> UpdateRoute.PACKAGE_MANAGER
        InstallChannel.Rpm -> UpdateRoute.DOWNLOAD_LINK
        is InstallChannel.AppImage -> when {
            canReplaceAppImage(ch.file) -> UpdateRoute.REPLACE_APPIMAGE
            // Not replaceable without privileges: only a download link is offered.
            else -> UpdateRoute.DOWNLOAD_LINK
        }
    }

    /** The one command this install channel updates with — shown, never run by us. */
    fun flatpakUpdateCommand(): String {
        // The fallback id only fills the message when this is not a Flatpak install.
        val id = (channel as? InstallChannel.Flatpak)?.appId ?: "com.example.Launcher"
        return "flatpak update $id"
    }

    /**
     * Hard stop: a channel updated by someone else, or one we cannot safely update
     * at all, never gets a download — not from a forgotten button, a stale state,
     * or a direct call into [download].
     */
    private fun requireDownloadRoute(update: AvailableUpdate) {
        when (update.route) {
            UpdateRoute.PACKAGE_MANAGER -> throw UserFacingException(
                UiText.of(UpdateStrings.managedByFlatpak, flatpakUpdateCommand()),
            )
            UpdateRoute.DOWNLOAD_LINK -> throw UserFacingException(
                when (val ch = channel) {
                    InstallChannel.Rpm -> UiText.of(UpdateStrings.managedByRpm)
                    else -> UiText.of(
                        UpdateStrings.appImageNotWritable,
                        (ch as? InstallChannel.AppImage)?.file ?: "?",
                    )
                },
            )
            UpdateRoute.INSTALLER, UpdateRoute.REPLACE_APPIMAGE -> Unit
        }
    }

    /**
     * Starts the replaced AppImage and quits this launcher. Only valid right after
     * a self-replace — the state is what licenses it.
     */
    fun restartAppImage() {
        // Without a Replaced state this does nothing.
        val replaced = _state.value as? UpdateState.Replaced ?: return
        runCatching {
            processStarter(UpdateInstallers.appImageRelaunchCommand(ProcessHandle.current().pid(), replaced.file), null)
        }.onFailure { t ->
            log.warn("Starting the updated AppImage {} failed", replaced.file, t)
            notifier.error(UiText.of(UpdateStrings.startFailed, t.message ?: t.toString()))
            // Returns from restartAppImage, so the launcher does not quit when the new AppImage
            // could not be started.
            return
        }
        log.info("Restarting into the updated AppImage {}", replaced.file)
        exitApp()
    }

    /** Puts [state] on screen directly; used only to preview the update dialogs. */
    internal fun showForPreview(state: UpdateState) {
        _state.value = state
    }

    /** "Skip this version" — silences the prompt for exactly this version. */
    fun skip(update: AvailableUpdate) {
        settings.update { it.copy(skippedUpdateVersion = update.version) }
        // This replaces any current state, including Available, at once.
        _state.value = UpdateState.UpToDate(currentVersion)
    }

    /** Background download, then install. */
    fun updateNow(update: AvailableUpdate): Job =
        tasks.launch(TASK_KEY, TASK_GROUP, UiText.of(UpdateStrings.downloading, update.version)) { progress ->
            // Refuse before downloading anything.
            if (!isPackaged()) throw UserFacingException(UiText.of(UpdateStrings.devBuild))
            requireVerified(update)
            requireDownloadRoute(update)
            val file = download(update) { fraction, label -> progress.report(fraction, label) }
            // Ready is set before install, so a failing install leaves the state at Ready, which
            // check() then returns unchanged.
            _state.value = UpdateState.Ready(update, file)
            install(update, file)
            null
        }

    /**
     * Download `update` into [updatesDir] and verify it once the bytes have arrived.
     * [onProgress] pushes `(fraction, indeterminate-stage-label)`.
     */
    suspend fun download(
        update: AvailableUpdate,
        onProgress: (fraction: Float?, stage: UiText?) -> Unit = { _, _ -> },
    ): Path = withContext(Dispatchers.IO) {
        requireVerified(update)
        requireDownloadRoute(update)
        // A manifest naming a URL outside the allow-list is refused before a single byte is fetched.
        if (!urlPolicy.isAllowed(update.url)) throw UserFacingException(UiText.of(UpdateStrings.urlRefused))

        Files.createDirectories(updatesDir)
        // The file name must stay directly inside updatesDir.
        val target = updatesDir.resolve(update.fileName).normalize()
        // A name such as `../x` or `a/b` resolves outside updatesDir or below it and fails here
        // with IllegalArgumentException, not a UserFacingException.
        require(target.parent == updatesDir.normalize()) { "unsafe installer name ${update.fileName}" }
        // Cleaning runs before the download and never removes the target or its `.part`.
        cleanOldInstallers(target)
        // A same-named file with the WRONG bytes is dropped before the downloader
        // reaches for it.
        if (Files.isRegularFile(target) && !matches(target, update)) Files.deleteIfExists(target)

        // The progress callback speaks in per-chunk deltas; only changes of at least
        // half a percent (or a reset, or completion) are reported.
        val received = AtomicLong(0)
        var lastReported = -1f
        try {
            downloader.download(
                DownloadRequest(
                    url = update.url,
                    target = target,
                    checksums = listOfNotNull(Checksum.sha256(update.sha256)),
                    size = update.size,
                ),
            ) { delta ->
                val fraction = (received.addAndGet(delta).toDouble() / update.size)
                    .toFloat().coerceIn(0f, 1f)
                // Example: with size 10_000_000, received going from 4_000_000 to 4_040_000 (0.4%)
                // reports nothing, while reaching 4_060_000 reports 0.406. The fraction only falls
                // if the downloader reports a negative delta.
                if (fraction - lastReported >= 0.005f || fraction < lastReported || fraction == 1f) {
                    lastReported = fraction
                    onProgress(fraction, null)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is passed through untouched.
            throw ce
        } catch (t: Throwable) {
            // The mismatch may arrive wrapped, so the whole cause chain is searched. Any other
            // failure is rethrown unchanged.
            val cause = generateSequence(t) { it.cause }
                .firstOrNull { it is ChecksumMismatchException }
            if (cause != null) {
                Files.deleteIfExists(target)
                // The partial file is removed too, so a retry cannot resume from bytes that
                // already failed verification.
                Files.deleteIfExists(part(target))
                log.warn("Update {} refused: {}", update.version, cause.message)
                // Size and hash failures are told apart only by the message text of the mismatch
                // exception.
                val key = if (cause.message?.startsWith("Size") == true) UpdateStrings.sizeMismatch
                else UpdateStrings.hashMismatch
                throw UserFacingException(UiText.of(key), t)
            }
            throw t
        }

        // Verified again on disk before it is reported as downloaded.
        onProgress(null, UiText.of(UpdateStrings.verifying))
        // This second check runs on the finished file, independent of the checksum the downloader
        // was given.
        verifyOrDelete(target, update)
        log.info(
            "Update {} downloaded and verified: {} ({} bytes, sha256 {})",
            update.version, target, update.size, update.sha256,
        )
        target
    }

    /** Deletes [file] and refuses when its size or SHA-256 does not match [update]. */
    fun verifyOrDelete(file: Path, update: AvailableUpdate) {
        // Size is compared first because it is cheap; the file is only hashed when the size
        // matches.
        if (Files.size(file) != update.size) {
            Files.deleteIfExists(file)
            throw UserFacingException(UiText.of(UpdateStrings.sizeMismatch))
        }
        if (!Checksum("SHA-256", update.sha256).matches(file)) {
            Files.deleteIfExists(file)
            throw UserFacingException(UiText.of(UpdateStrings.hashMismatch))
        }
    }

    /**
     * Hand a verified installer off to the OS and, on Windows, quit the launcher.
     */
    fun install(update: AvailableUpdate, file: Path) {
        if (!isPackaged()) throw UserFacingException(UiText.of(UpdateStrings.devBuild))
        requireVerified(update)
        requireDownloadRoute(update)
        verifyOrDelete(file, update) // the file may have changed since the download
        // The AppImage self-replace runs before the OS switch and never starts an installer
        // process.
        if (update.route == UpdateRoute.REPLACE_APPIMAGE) {
            replaceAppImage(update, file)
            return
        }

        runCatching {
            when (platform.os) {
                OsFamily.WINDOWS -> {
                    // Non-null here because isPackaged() was checked at the top of install.
                    val exe = packagedExecutable!!
                    val helper = UpdateInstallers.WindowsHelper(
                        launcherPid = ProcessHandle.current().pid(),
                        msi = file,
                        installDir = exe.parent,
                        relaunchExe = exe,
                        msiLog = updatesDir.resolve("install-${update.version}.log"),
                        resultFile = updatesDir.resolve(RESULT_FILE),
                    )
                    // Recorded so the relaunched launcher can report what happened.
                    updatesDir.resolve(PENDING_FILE).writeText(update.version)
                    // A stale code must not survive into the next round.
                    Files.deleteIfExists(updatesDir.resolve(RESULT_FILE))
                    // The pending record is written and the old result deleted before the helper
                    // starts. Whatever result file exists on the next start can therefore only
                    // come from this helper.
                    processStarter(
                        UpdateInstallers.windowsHelperCommand(helper),
                        // The helper's output goes to helper.log.
                        updatesDir.resolve("helper.log").toFile(),
                    )
                    log.info("Windows update helper started for {}; exiting", update.version)
                    // The launcher quits only after the helper was started; a failing start is
                    // turned into a startFailed refusal below.
                    exitApp()
                }

                OsFamily.MACOS -> {
                    // A .zip is revealed in Finder; any other installer is opened.
                    val cmd = when (update.kind) {
                        InstallerKind.ZIP -> UpdateInstallers.macRevealCommand(file)
                        else -> UpdateInstallers.macOpenCommand(file)
                    }
                    processStarter(cmd, null)
                    _state.value = UpdateState.ManualStep(update, file, OsFamily.MACOS)
                }

                OsFamily.LINUX -> {
                    processStarter(UpdateInstallers.linuxOpenCommand(file), null)
                    _state.value = UpdateState.ManualStep(update, file, OsFamily.LINUX)
                }
            }
        }.onFailure { t ->
            // Our own typed refusal passes through untouched.
            if (t is UserFacingException) throw t
            // Any other failure, from the command builders or the process start, is reported as
            // startFailed with its message.
            throw UserFacingException(UiText.of(UpdateStrings.startFailed, t.message ?: t.toString()), t)
        }
    }

    /**
     * Swap the new file in for the AppImage currently running. The copy is verified
     * before it replaces anything, so the user's only copy of the launcher is never
     * overwritten with unverified bytes.
     */
    private fun replaceAppImage(update: AvailableUpdate, file: Path) {
        val target = (channel as? InstallChannel.AppImage)?.file
            ?: throw UserFacingException(UiText.of(UpdateStrings.appImageReplaceFailed, "not an AppImage"))

        // Re-checked right before writing.
        if (!canReplaceAppImage(target)) {
            throw UserFacingException(UiText.of(UpdateStrings.appImageNotWritable, target))
        }

        val tmp = AppImageUpdate.tempFile(target, update.version)
        try {
            // Fresh copy out of the verified installer — the live file is untouched
            // until the replace at the end.
            Files.copy(file, tmp, StandardCopyOption.REPLACE_EXISTING)

            // Verified again on the copy — nothing is installed that does not hash
            // to what the signed manifest named.
            verifyOrDelete(tmp, update)

            // The executable bit is not optional: a replaced file that does not run
            // makes the app vanish on the next launch.
            val perms = runCatching { Files.getPosixFilePermissions(target) }.getOrNull()
            if (perms != null) {
                // The copy gets the running file's permissions plus owner execute.
                Files.setPosixFilePermissions(tmp, perms + PosixFilePermission.OWNER_EXECUTE)
            } else {
                // Fallback when POSIX permissions cannot be read: owner-only execute.
                tmp.toFile().setExecutable(true, true)
            }

            AtomicFiles.replace(tmp, target)
        } catch (t: Throwable) {
            // Only the temporary copy is deleted.
            runCatching { Files.deleteIfExists(tmp) }
            log.warn("Replacing the AppImage {} with {} failed", target, update.version, t)
            if (t is UserFacingException) throw t
            throw UserFacingException(
                UiText.of(UpdateStrings.appImageReplaceFailed, t.message ?: t.toString()), t,
            )
        }

        // The download itself is disposable now that the AppImage is replaced.
        runCatching { Files.deleteIfExists(file) }
        log.info("AppImage {} replaced with {} (sha256 {})", target, update.version, update.sha256)
        _state.value = UpdateState.Replaced(update, target)
    }

    /**
     * Call once at startup: if an update was handed off last run, report its outcome
     * (a no-op otherwise).
     */
    internal fun reportPreviousInstall() {
        val pending = updatesDir.resolve(PENDING_FILE)
        if (!Files.isRegularFile(pending)) return
        val wanted = pending.readText().trim()
        val resultFile = updatesDir.resolve(RESULT_FILE)
        // No result file means the helper has not reported yet; the pending record is then kept
        // for the next start.
        val code = if (Files.isRegularFile(resultFile)) resultFile.readText().trim() else null

        // The running version is the ground truth; the code is context
        // (1602 means the user cancelled the install).
        when {
            // The null check stops two unparsable versions from counting as "already updated".
            SemVer.parse(wanted) != null && SemVer.parse(wanted) == SemVer.parse(currentVersion) ->
                notifier.info(UiText.of(UpdateStrings.updated, wanted))
            code == "1602" -> notifier.info(UiText.of(UpdateStrings.installCancelled, wanted, currentVersion))
            code != null -> notifier.error(
                UiText.of(UpdateStrings.installFailed, wanted, code, updatesDir.resolve("install-$wanted.log")),
            )
        }
        log.info("Previous update to {}: msiexec exit code {}, running {}", wanted, code, currentVersion)

        // Once a result code exists or the update took effect, the records are
        // removed so the report is not repeated on every start.
        if (code != null || SemVer.parse(wanted) == SemVer.parse(currentVersion)) {
            Files.deleteIfExists(pending)
            Files.deleteIfExists(resultFile)
        }
    }

    private fun requireVerified(update: AvailableUpdate) {
        // The version comparison comes first, so a not-newer item is reported as such rather than
        // as unsigned.
        if (!SemVer.isNewer(update.version, currentVersion)) {
            throw UserFacingException(UiText.of(UpdateStrings.notNewer, update.version, currentVersion))
        }
        // Equality with the last manifest offer binds every download and install to what the
        // signed manifest named. An object built elsewhere is refused, and so is one from before a
        // later check replaced or cleared `verified`. That includes a copy without the resolved
        // route.
        if (update != verified) throw UserFacingException(UiText.of(UpdateStrings.unsigned))
    }

    private fun matches(file: Path, update: AvailableUpdate): Boolean =
        Files.size(file) == update.size && Checksum("SHA-256", update.sha256).matches(file)

    private fun part(target: Path): Path = target.resolveSibling("${target.fileName}.part")

    /**
     * Drops installers from earlier updates and their partials, keeping [keep] and
     * its partial. Matched by installer extension (plus `.part`), never by version.
     */
    private fun cleanOldInstallers(keep: Path) {
        if (!Files.isDirectory(updatesDir)) return
        val keepNames = setOf(keep.fileName.toString(), "${keep.fileName}.part")
        // Extensions are matched case-insensitively, but the kept names are compared with the
        // original case. Files ending in `.<id>` or `.<id>.part` for any InstallerKind are
        // removed.
        val stale = updatesDir.listDirectoryEntries().filter { entry ->
            val name = entry.fileName.toString().lowercase()
            Files.isRegularFile(entry) && entry.fileName.toString() !in keepNames &&
                InstallerKind.entries.any { kind ->
                    name.endsWith(".${kind.id}") || name.endsWith(".${kind.id}.part")
                }
        }
        // Each deletion failure is ignored, so one locked file does not stop the download.
        stale.forEach { runCatching { Files.deleteIfExists(it) } }
    }

    companion object {
        const val TASK_KEY = "launcher-update"
        const val TASK_GROUP = "launcher-update"
        const val PENDING_FILE = "pending-update.txt"
        const val RESULT_FILE = "install-result.txt"

        /** Upper bound on a fetched manifest or signature, checked before the signature is verified. */
        private const val MAX_MANIFEST_BYTES = 1_048_576

        /**
         * Launch detached: input comes from the null device. [log] receives
         * stdout+stderr; without it, both are discarded.
         */
        fun startDetached(command: List<String>, log: java.io.File?) {
            val pb = ProcessBuilder(command)
                .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
            // stderr is merged into stdout and appended, so earlier helper output in the same log
            // survives.
            if (log != null) pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            else pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
            pb.start()
        }

        private fun nullDevice() =
            java.io.File(if (System.getProperty("os.name").lowercase().startsWith("windows")) "NUL" else "/dev/null")
    }
}
