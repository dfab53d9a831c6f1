package com.allavel.launcher.features.testlab

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.update.ModpackUpdater
import com.allavel.launcher.features.modpacks.update.PackVersion
import com.allavel.launcher.features.modpacks.update.modpackUpdates
import com.allavel.launcher.features.testlab.bisect.CrashBisect
import com.allavel.launcher.features.testlab.matrix.CloneMatrixEnvironment
import com.allavel.launcher.features.testlab.matrix.MatrixTarget
import com.allavel.launcher.features.testlab.matrix.MatrixVerdict
import com.allavel.launcher.features.testlab.matrix.PackTestMatrix
import com.allavel.launcher.features.testlab.matrix.TestMatrixStrings
import com.allavel.launcher.features.testlab.upgrade.MissingPolicy
import com.allavel.launcher.features.testlab.upgrade.UpgradeCheck
import com.allavel.launcher.features.testlab.upgrade.UpgradeStage
import com.allavel.launcher.features.testlab.upgrade.VersionUpgrade
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.game.launch.LaunchAccount
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestLauncher
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones

import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Test Lab — sandbox testing of content changes against throwaway clones.
 */
class TestLab(internal val services: AppServices) {
    val clones = InstanceClones(services.instances, services.paths)
    val launcher = TestLauncher(
        services.launcher, services.instances::gameDir,
        services.paths.logs.resolve("test-launches"),
    )

    /** How a single test launch is run; the default launches through [launcher]. */
    @Volatile
    var step: TestLaunchStep = object : TestLaunchStep {
        // Reads the account and the mod-based timeout on every call, so a change of account or of
        // the mods folder applies to the next test without rebuilding the lab.
        override suspend fun test(instance: Instance, onStatus: (TestLaunchStatus) -> Unit): TestOutcome =
            launcher.run(instance.id, account(), timeoutFor(instance), instance.name, onStatus)
    }
    /**
     * The lambda reads [step] on every test, so a step replaced later is picked up here. The
     * safe-update and bisect engines instead take the value current when they are built.
     */
    val upgrade = VersionUpgrade(
        services.content, services.instances, services.paths,
        { upgradeVersionManifest() },
        { loader, mc -> loaderVersions(loader, mc) },
    )

    /** Status of live safe-update tasks, keyed by instance id. */
    internal val _safeUpdates = MutableStateFlow<Map<String, SafeUpdateState>>(emptyMap())
    val safeUpdates: StateFlow<Map<String, SafeUpdateState>> = _safeUpdates.asStateFlow()

    /** Crash-bisect sessions, keyed by instance id; a finished one stays until dismissed. */
    private val _bisects = MutableStateFlow<Map<String, BisectState>>(emptyMap())
    val bisects: StateFlow<Map<String, BisectState>> = _bisects.asStateFlow()

    /** Test-matrix sessions, keyed by instance id; [MatrixState.done] marks a
     *  finished pass, which stays until dismissed. */
    private val _matrices = MutableStateFlow<Map<String, MatrixState>>(emptyMap())
    val matrices: StateFlow<Map<String, MatrixState>> = _matrices.asStateFlow()

    /** Version-upgrade sessions, keyed by SOURCE instance id; a finished one
     *  stays until dismissed. */
    private val _upgrades = MutableStateFlow<Map<String, UpgradeState>>(emptyMap())
    val upgrades: StateFlow<Map<String, UpgradeState>> = _upgrades.asStateFlow()

    /** Source of the account test launches use; defaults to [selectedAccount]. */
    internal var accountSource: () -> LaunchAccount = ::selectedAccount

    fun account(): LaunchAccount = accountSource()

    /**
     * The checks run in order. The launcher sign-in mode is refused first, and an active Microsoft
     * account wins over the offline test account.
     */
    internal fun selectedAccount(): LaunchAccount {
        if (services.settings.current.signInMethod == SignInMethod.MINECRAFT_LAUNCHER) {
            throw UserFacingException(UiText.of(TestLabStrings.needsDirectMode))
        }
        services.microsoft.active?.id?.let { return LaunchAccount.Microsoft(it) }
        // The offline account is used only when the system property is exactly "true" and no
        // Microsoft account is active.
        if (System.getProperty("allavel.test.offline") == "true") {
            return LaunchAccount.OfflineForTests("AllavelTest")
        }
        throw UserFacingException(UiText.of(TestLabStrings.needsAccount))
    }

    fun requireCanTest(instance: Instance) {
        // Called only for its exception: it fails fast when there is no usable account.
        account()
        if (services.launcher.session(instance.id)?.state?.value?.isActive == true) {
            throw UserFacingException(UiText.of(TestLabStrings.instanceRunning, instance.name))
        }
        // Only one test may run at a time across launches, safe updates, bisects and matrix
        // passes.
        if (launcher.busy || _safeUpdates.value.values.any { it.running } ||
            _bisects.value.values.any { it.running } ||
            _matrices.value.values.any { it.running }
        ) {
            throw UserFacingException(UiText.of(TestLabStrings.testBusy))
        }
    }

    /** [requireCanTest] as a UI-renderable reason (null = can start a test). */
    fun cannotTest(instance: Instance): UiText? = try {
        requireCanTest(instance)
        null
    } catch (error: UserFacingException) {
        error.uiText
    }

    /** Launch timeout scaled by the number of mod jars; an unreadable mods folder counts as none. */
    internal fun timeoutFor(instance: Instance): Duration {
        val modsDir = services.instances.gameDir(instance.id).resolve(ContentKind.MODS.folder)
        // Only names ending in ".jar" count. A missing or unreadable folder gives 0 mods, not an
        // error.
        val mods = runCatching {
            // `use` closes the directory stream, which `Files.list` otherwise leaves open.
            Files.list(modsDir).use { s ->
                s.filter { it.fileName.toString().endsWith(".jar") }.count().toInt()
            }
        }.getOrDefault(0)
        return TestLauncher.timeoutFor(mods)
    }

    internal fun isActive(id: String) =
        services.launcher.session(id)?.state?.value?.isActive == true

    // ── Safe update ─────────────────────────────────────────────────

    /**
     * Safe update for the given content updates, run as a background task.
     * The [SafeUpdateState] appears in [safeUpdates] synchronously, before
     * the job starts.
     */
    fun safeContentUpdate(instance: Instance, updates: List<ContentUpdate>): Job {
        // Captures the current [step]. Replacing [step] later does not affect a job already built.
        val safeUpdate = SafeContentUpdate(
            services.content,
            clones,
            services.instances::gameDir,
            step,
            ::isActive,
            services.paths.tmp,
        ) { services.worlds.autoBackups.beforeUpdate(it) }
        val title = UiText.of(TestLabStrings.safeContentTitle, updates.size, instance.name)
        return safeJob(instance, title, "content") { report -> safeUpdate.run(instance, updates, report) }
    }

    /**
     * Safe update of a whole modpack version, tested in a clone with its own
     * updater and scratch trash folder.
     */
    fun safeModpackUpdate(instance: Instance, target: PackVersion): Job {
        // Throws before any state is published, so a pack-less instance leaves no entry behind.
        val origin = checkNotNull(instance.modpack) { "Instance ${instance.id} has no modpack origin" }
        val packs = services.modpackUpdates
        // The scratch trash path is per instance, so safe updates of different instances do not
        // share a folder.
        val tmpTrash = services.paths.tmp.resolve("safe-update-trash-${instance.id}")
        val updater = ModpackUpdater(
            services.downloader,
            services.instances,
            services.content,
            services.modpacks.installer,
            Trash(tmpTrash),
            services.paths.tmp.resolve("modpacks"),
        )
        val title = UiText.of(TestLabStrings.safeModpackTitle, origin.title, target.number, instance.name)
        return safeJob(instance, title, "modpack") { report ->
            safeModpackUpdate(instance, packs, origin, target, updater, tmpTrash, report)
        }
    }

    /**
     * Registers and launches a safe-update task: publishes the initial
     * [SafeUpdateState] synchronously, before the job starts, then streams
     * subsequent phases into [_safeUpdates].
     */
    private fun safeJob(
        instance: Instance,
        title: UiText,
        group: String,
        block: suspend (report: (SafeUpdatePhase, com.allavel.launcher.game.launch.TestLaunchStatus?) -> Unit) -> SafeUpdateResult,
    ): Job {
        requireCanTest(instance)
        // The precondition runs before seeding, so a refused start leaves [safeUpdates] untouched.
        _safeUpdates.update { it + (instance.id to SafeUpdateState(instance.id, title)) }
        // The task's closing notice names the outcome (applied, rejected, not tested, conflict).
        return services.tasks.launch(safeKey(instance.id), group, title) { progress -> SafeJobTask(block, this, instance, title)(progress) }
    }

    fun cancelSafeUpdate(instanceId: String) {
        services.tasks.cancel(safeKey(instanceId))
    }

    /** Drops a finished report from the panel. A still-running test cannot be dismissed. */
    fun dismissSafeUpdate(instanceId: String) =
        _safeUpdates.update { if (it[instanceId]?.running == true) it else it - instanceId }

    // ── Crash bisect ──────────────────────────────────────────────

    /** Fresh [CrashBisect] engine wired to this lab's clones and test step. */
    fun bisect(): CrashBisect = CrashBisect(
        services.content,
        clones,
        services.instances::gameDir,
        step,
    )

    /**
     * Crash bisect as a background task: seeds a [BisectState] and runs the
     * bisect, throwing only the synchronously checkable precondition
     * ([requireCanTest]) right here. Progress, the report or the error land
     * in [bisects].
     */
    fun startBisect(instance: Instance): Job {
        requireCanTest(instance)
        _bisects.update { it + (instance.id to BisectState(instance.id)) }
        val title = UiText.of(TestLabStrings.bisectRunning, instance.name)
        return services.tasks.launch(bisectKey(instance.id), "content", title) { progress ->
            try {
                val report = bisect().run(instance) { live ->
                    _bisects.update { m ->
                        m[instance.id]?.let { m + (instance.id to it.copy(live = live)) } ?: m
                    }
                    // The step is 1-based, so the fraction starts at 0. For example, step 3 of an
                    // estimated 5 gives 2/5 = 0.4. The coerce keeps a zero estimate from dividing
                    // by zero.
                    val fraction = (live.progress.step - 1)
                        .toFloat() / live.progress.estimatedTotal.coerceAtLeast(1)
                    progress.report(
                        fraction,
                        UiText.of(TestLabStrings.bisectStep, live.progress.step, live.progress.estimatedTotal),
                    )
                }
                _bisects.update { m ->
                    val cur = m[instance.id] ?: BisectState(instance.id)
                    m + (instance.id to cur.copy(report = report))
                }
                TaskDone(
                    UiText.of(TestLabStrings.bisectDone, instance.name, report.result.steps),
                    TaskAction.OpenInstance(instance.id, UiText.of(TestLabStrings.viewDetails)),
                )
            } catch (cancelled: CancellationException) {
                // A user cancel leaves no report to show — the panel is dismissed, not errored.
                _bisects.update { it - instance.id }
                // This catch must stay before the Throwable one, or a cancel would be shown as an
                // error. The rethrow lets the task system see the cancellation.
                throw cancelled
            } catch (failed: Throwable) {
                _bisects.update { m ->
                    val cur = m[instance.id] ?: BisectState(instance.id)
                    m + (instance.id to cur.copy(error = failed.toUiText()))
                }
                // The error is kept in [bisects] for the card, and the task still fails.
                throw failed
            }
        }
    }

    fun cancelBisect(instanceId: String) {
        services.tasks.cancel(bisectKey(instanceId))
    }

    /** Drops a finished report from the card. A still-running hunt cannot be
     *  dismissed. */
    fun dismissBisect(instanceId: String) =
        _bisects.update { if (it[instanceId]?.running == true) it else it - instanceId }

    /**
     * Disables, in the REAL instance, the enabled mods whose base names are in
     * [fileNames]; returns how many were disabled.
     */
    fun disableInReal(instanceId: String, fileNames: Collection<String>): Int {
        // Only mods that are enabled and whose base name matches are touched. Already-disabled or
        // unmatched names add nothing to the returned count.
        val wanted = services.content.scan(instanceId).files
            .filter { it.kind == ContentKind.MODS && it.enabled && it.baseName in fileNames }
        wanted.forEach { services.content.setEnabled(instanceId, it, false) }
        return wanted.size
    }

    /** Available mod updates for [instance], limited to [fileNames]. */
    suspend fun updatesFor(instance: Instance, fileNames: Collection<String>): List<ContentUpdate> =
        services.content.checkUpdates(instance)
            .filter { it.file.kind == ContentKind.MODS && it.file.baseName in fileNames }

    // ── Test matrix ─────────────────────────────────────────────────

    /**
     * Fresh [PackTestMatrix] engine wired to this lab's clones, instance
     * store and upgrade engine.
     */
    fun matrix() = PackTestMatrix(CloneMatrixEnvironment(clones, services.instances, upgrade), step)

    /**
     * Test matrix as a background task: seeds a [MatrixState] and runs the
     * matrix pass, throwing only the synchronously checkable preconditions
     * (target count, [requireCanTest]) right here. Rows land in [matrices]
     * as they resolve.
     */
    fun startMatrix(instance: Instance, targets: List<MatrixTarget>): Job {
        // Checked before [requireCanTest] and before seeding, so a bad target count never
        // publishes a session.
        require(targets.size in 1..12) { "1-12 targets" }
        requireCanTest(instance)
        _matrices.update { it + (instance.id to MatrixState(instance.id, targets)) }
        val title = UiText.of(TestMatrixStrings.taskTitle, instance.name)
        return services.tasks.launch(matrixKey(instance.id), "content", title) { progress ->
            try {
                val rows = matrix().run(
                    instance,
                    targets,
                    { index, target, status ->
                        updateMatrix(instance) { it.copy(current = index, status = status) }
                        progress.report(
                            index.toFloat() / targets.size,
                            UiText.of(TestMatrixStrings.running, target.label, index + 1, targets.size),
                        )
                    },
                    { row ->
                        updateMatrix(instance) { it.copy(rows = it.rows + row) }
                    },
                )
                // Clears the active cell and marks the pass done, which lets it be dismissed.
                updateMatrix(instance) { it.copy(current = null, status = null, done = true) }
                val passed = rows.count { it.verdict == MatrixVerdict.PASSED }
                val failed = rows.count { it.failed }
                // A row is inconclusive only when it is neither failed nor PASSED.
                val inconclusive = rows.count { !it.failed && it.verdict != MatrixVerdict.PASSED }
                TaskDone(
                    UiText.of(TestMatrixStrings.done, instance.name, passed, failed, inconclusive),
                    TaskAction.OpenInstance(instance.id, UiText.of(TestLabStrings.viewDetails)),
                )
            } catch (cancelled: CancellationException) {
                // A user cancel leaves no matrix to show — the panel is dismissed, not errored.
                _matrices.update { it - instance.id }
                throw cancelled
            } catch (failed: Throwable) {
                // Cells that resolved before the failure stay on screen.
                updateMatrix(instance) { it.copy(current = null, status = null, error = failed.toUiText()) }
                throw failed
            }
        }
    }

    fun cancelMatrix(instanceId: String) {
        services.tasks.cancel(matrixKey(instanceId))
    }

    /** Drops a finished matrix from the card. A still-running pass cannot be
     *  dismissed. */
    fun dismissMatrix(instanceId: String) =
        _matrices.update { if (it[instanceId]?.running == true) it else it - instanceId }

    // ── Version upgrade ─────────────────────────────────────────────

    /**
     * Builds an upgraded copy of [source] as a background task through
     * [VersionUpgrade.create]. Stages, the result or the error land in
     * [upgrades] (see [UpgradeState]).
     */
    fun startUpgrade(
        source: Instance, check: UpgradeCheck, name: String, policy: MissingPolicy, copyWorlds: Boolean,
    ): Job {
        // No [requireCanTest] here. The seed replaces any earlier session for the same source,
        // including a finished one.
        _upgrades.update { it + (source.id to UpgradeState(source.id, check.minecraftVersion)) }
        val title = UiText.of(TestLabStrings.creating, name)
        return services.tasks.launch(upgradeKey(source.id), "content", title) { progress ->
            try {
                val result = upgrade.create(source, check, name, policy, copyWorlds) { stage ->
                    _upgrades.update { m ->
                        val cur = m[source.id] ?: return@update m
                        m + (source.id to cur.copy(stage = stage))
                    }
                    progress.report(null, stageLabel(stage))
                }
                // Replaces the whole state, so the last stage is dropped and only the result
                // remains. With a result set, [dismissUpgrade] can remove it.
                _upgrades.update { m ->
                    m + (source.id to UpgradeState(source.id, check.minecraftVersion, result = result))
                }
                TaskDone(
                    UiText.of(
                        TestLabStrings.created,
                        result.instance.name, result.installed, result.keptDisabled, result.leftOut,
                    ),
                    TaskAction.OpenInstance(result.instance.id, UiText.of(TestLabStrings.openInstance)),
                )
            } catch (cancelled: CancellationException) {
                // A cancelled build leaves no card, matching bisect and matrix.
                _upgrades.update { it - source.id }
                throw cancelled
            } catch (failed: Throwable) {
                _upgrades.update { m ->
                    m + (source.id to UpgradeState(source.id, check.minecraftVersion, error = failed.toUiText()))
                }
                throw failed
            }
        }
    }

    /**
     * Test-launches a finished upgrade's created instance as a background
     * task; null when there is no created instance to test.
     */
    fun testUpgraded(sourceId: String): Job? {
        val state = _upgrades.value[sourceId]
        // Re-reads the created instance from the store. If it was deleted since, nothing is
        // started and null is returned.
        val created = state?.result?.instance?.let { services.instances.get(it.id) } ?: return null
        requireCanTest(created)
        // Marks the card as testing and clears any outcome from an earlier test run.
        _upgrades.update { m ->
            m[sourceId]?.let { m + (sourceId to it.copy(testing = true, test = null)) } ?: m
        }
        // The ":test" suffix keeps the test task apart from the build task of the same source.
        return services.tasks.launch(
            "${upgradeKey(sourceId)}:test",
            "content",
            UiText.of(TestLabStrings.testLaunchNew),
        ) { progress ->
            try {
                // Goes through [step] directly, not through [upgrade], and reports progress under
                // the safe-update TESTING label.
                val outcome = step.test(created) { status ->
                    progress.report(null, phaseLabel(SafeUpdatePhase.TESTING, status))
                }
                _upgrades.update { m ->
                    m[sourceId]?.let { m + (sourceId to it.copy(testing = false, test = outcome)) } ?: m
                }
                TaskDone(
                    UiText.of(if (outcome.passed) TestLabStrings.testPassed else TestLabStrings.testFailed),
                    TaskAction.OpenInstance(created.id, UiText.of(TestLabStrings.openInstance)),
                )
            } catch (failed: Throwable) {
                _upgrades.update { m ->
                    m[sourceId]?.let { m + (sourceId to it.copy(testing = false)) } ?: m
                }
                throw failed
            }
        }
    }

    /** Drops a finished upgrade from the card. An upgrade still being built cannot be dismissed. */
    fun dismissUpgrade(sourceId: String) =
        _upgrades.update {
            val cur = it[sourceId]
            // An entry with neither a result nor an error is still being built and is kept. An
            // unknown id leaves the map unchanged.
            if (cur != null && (cur.result == null && cur.error == null)) it else it - sourceId
        }

    private fun updateMatrix(instance: Instance, transform: (MatrixState) -> MatrixState) =
        _matrices.update { m -> m[instance.id]?.let { m + (instance.id to transform(it)) } ?: m }

    /**
     * Overwrites any existing entry for the id without checks.
     */
    internal fun seed(state: SafeUpdateState) =
        _safeUpdates.update { it + (state.instanceId to state) }

    internal fun seed(state: BisectState) =
        _bisects.update { it + (state.instanceId to state) }

    internal fun seed(state: UpgradeState) =
        _upgrades.update { it + (state.sourceId to state) }

    companion object {
        /** Task key of an instance's safe update. */
        fun safeKey(instanceId: String) = "safe-update:$instanceId"

        /** Own namespace so a bisect key never collides with a safe-update
         *  key of the same instance. */
        fun bisectKey(instanceId: String) = "bisect:$instanceId"

        /** Task key of an instance's test-matrix pass. */
        fun matrixKey(instanceId: String) = "test-matrix:$instanceId"

        /**
         * Own namespace, like [bisectKey]. The test launch of an upgrade appends ":test" to this
         * key.
         */
        fun upgradeKey(instanceId: String) = "upgrade:$instanceId"

        /** Progress label for a version-upgrade stage. */
        fun stageLabel(stage: UpgradeStage): UiText = UiText.of(
            when (stage) {
                UpgradeStage.CREATING -> TestLabStrings.stageCreating
                UpgradeStage.COPYING -> TestLabStrings.stageCopying
                UpgradeStage.RESOLVING -> TestLabStrings.stageResolving
                UpgradeStage.DOWNLOADING -> TestLabStrings.stageDownloading
            }
        )

        /** Structured phase label for task progress. */
        fun phaseLabel(phase: SafeUpdatePhase, status: com.allavel.launcher.game.launch.TestLaunchStatus?): UiText = when (phase) {
            SafeUpdatePhase.CLONING -> UiText.of(TestLabStrings.phaseCloning)
            SafeUpdatePhase.UPDATING_COPY -> UiText.of(TestLabStrings.phaseUpdating)
            // Only a Preparing status gets its own label. Any other status, or null, shows the
            // generic testing label.
            SafeUpdatePhase.TESTING -> if (status is com.allavel.launcher.game.launch.TestLaunchStatus.Preparing) {
                UiText.of(TestLabStrings.preparingGame)
            } else {
                UiText.of(TestLabStrings.phaseTesting)
            }
            SafeUpdatePhase.APPLYING -> UiText.of(TestLabStrings.phaseApplying)
        }
    }
}
