package com.allavel.launcher.features.importer

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.skins.SkinPng
import com.allavel.launcher.features.skins.SkinVariant
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Glue for the launcher importer: owns the instance reader, the journal and the runner, and bridges
 * the runner's updates to the task registry and into the UI state.
 */
class LauncherImportServices(private val services: AppServices) {

    val importer = LauncherImporter(services.instances)
    /**
     * The journal sits inside reportDir, so both migration artefacts share one folder under the
     * launcher root.
     */
    val journal = MigrationJournal(services.paths.root.resolve("migration/journal.json"))

    val reportDir = services.paths.root.resolve("migration")

    /**
     * writeGlobalSettings keeps each existing default whose imported value is null. freeBytes
     * reports Long.MAX_VALUE when the file store can't be queried, so an unknown free-space figure
     * never reads as too little.
     */
    private val runner = MigrationRunner(
        importer = importer,
        journal = journal,
        reportDir = reportDir,
        appLanguage = { services.settings.current.language.resolve() },
        writeGlobalSettings = { gs ->
            services.settings.update { s ->
                s.copy(
                    defaultMinMemoryMb = gs.minMemoryMb ?: s.defaultMinMemoryMb,
                    defaultMaxMemoryMb = gs.maxMemoryMb ?: s.defaultMaxMemoryMb,
                    defaultJvmArgs = gs.jvmArgs ?: s.defaultJvmArgs,
                )
            }
        },
        addExistingJava = { path ->
            val abs = path.toAbsolutePath().toString()
            val ok = Files.isRegularFile(path)
            if (ok) {
                // A path already in the list is skipped, so importing the same Java twice doesn't
                // add a duplicate.
                services.settings.update { s ->
                    if (abs in s.customJavas) s else s.copy(customJavas = s.customJavas + abs)
                }
            }
            ok
        },
        addSkinToLibrary = { ms ->
            services.skins.library.add(ms.name, if (ms.slim) SkinVariant.SLIM else SkinVariant.CLASSIC, SkinPng.validate(ms.bytes))
        },
        inspect = { id -> withContext(Dispatchers.IO) { services.content.scan(id, safetyNet = true) } },
        freeBytes = {
            runCatching { Files.getFileStore(services.paths.instances).usableSpace }.getOrDefault(Long.MAX_VALUE)
        },
    )

    private val _state = MutableStateFlow<MigrationState?>(null)
    val state: StateFlow<MigrationState?> = _state.asStateFlow()

    /** Set when *this* instance was already imported before (journal + an instance that still exists). */
    fun importedBefore(found: FoundInstance): JournalEntry? {
        val entry = journal.entry(found.key) ?: return null
        // A journal entry whose instance has since been deleted counts as not imported, which
        // allows importing again.
        return if (services.instances.get(entry.instanceId) != null) entry else null
    }

    /** Starts the import as a background task. Returns its job for observation. */
    fun start(plan: MigrationPlan) = services.tasks.launch(
        key = TASK_KEY,
        kind = "launcher-import",
        label = UiText.of(ImporterStrings.running),
    ) { progress ->
        runner.run(plan) { st ->
            _state.value = st
            // The progress title is only set once the runner names a current item.
            progress.report(st.fraction, st.current?.let { UiText.of(ImporterStrings.progressTitle, st.index, st.total, it) })
        }
        null
    }

    fun cancel() {
        services.tasks.cancel(TASK_KEY)
    }

    /** Resets the display state of a finished run. */
    fun clear() {
        // The state of a running import is kept, so the progress display isn't blanked mid-run.
        if (_state.value?.running != true) _state.value = null
    }

    /** The text of the final report for the given plan and state (for text export). */
    internal fun reportText(plan: MigrationPlan, state: MigrationState): String =
        runner.reportText(plan, state)

    companion object {
        // start and cancel use this same key, which is how cancel finds the task.
        const val TASK_KEY = "launcher-migration"
    }
}

val AppServices.launcherImport: LauncherImportServices
    get() = feature(LauncherImportServices::class) { LauncherImportServices(this) }
