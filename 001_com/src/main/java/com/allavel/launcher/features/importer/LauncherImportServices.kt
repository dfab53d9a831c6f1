package com.allavel.launcher.features.importer

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.skins.SkinPng
import com.allavel.launcher.features.skins.SkinVariant
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Launcher-Migration: verdrahtet die [MigrationRunner]-Orchestrierung gegen
 * die echten [AppServices].
 */
class LauncherImportServices(private val services: AppServices) {

    /**
     * record drops earlier entries for the key and then appends, so lastOrNull returns the newest
     * one.
     */
    val importer = LauncherImporter(services.instances)

    /** Import-Journal unter `migration/journal.json` (siehe [MigrationJournal]). */
    val journal = MigrationJournal(services.paths.root.resolve("migration/journal.json"))

    /** Migrations-Reports landen hier (siehe [MigrationRunner]). */
    val reportDir: Path = services.paths.root.resolve("migration")

    private val _state = MutableStateFlow<MigrationState?>(null)

    /** Der gerade laufende/zuletzt abgeschlossene Migrationslauf — null bis
     *  zum ersten Start oder nach [clear]. */
    val state: StateFlow<MigrationState?> = _state.asStateFlow()

    private val runner = MigrationRunner(
        importer = importer,
        journal = journal,
        reportDir = reportDir,
        language = { services.settings.current.language.resolve() },
        // Werte der Quelle übernehmen, wo sie welche hat, sonst die eigenen Defaults.
        applySettings = { found ->
            services.settings.update {
                it.copy(
                    defaultMinMemoryMb = found.minMemoryMb ?: it.defaultMinMemoryMb,
                    defaultMaxMemoryMb = found.maxMemoryMb ?: it.defaultMaxMemoryMb,
                    defaultJvmArgs = found.jvmArgs ?: it.defaultJvmArgs,
                )
            }
        },
        // Bereits in der Liste bekannt → nicht doppelt aufnehmen.
        addJava = { path ->
            val normalized = path.toAbsolutePath().toString()
            if (Files.isRegularFile(path)) {
                services.settings.update {
                    if (normalized in it.customJavas) it else it.copy(customJavas = it.customJavas + normalized)
                }
                true
            } else {
                false
            }
        },
        addSkin = { skin ->
            services.skins.library.add(
                name = skin.name,
                variant = if (skin.slim) SkinVariant.SLIM else SkinVariant.CLASSIC,
                png = SkinPng.validate(skin.bytes),
            )
        },
        // IO-lastig → auf Dispatchers.IO, nicht den Main-Thread blockieren.
        identify = { id -> withContext(Dispatchers.IO) { services.content.scan(id, includeUpdates = true) } },
        freeSpace = {
            // Schlägt die Abfrage fehl, gilt der Platz als unbegrenzt.
            runCatching { Files.getFileStore(services.paths.instances).usableSpace }.getOrDefault(Long.MAX_VALUE)
        },
    )

    /** Der Journal-Eintrag, wenn diese Quell-Instanz schon importiert wurde
     *  UND die Instanz noch existiert; sonst null. */
    fun importedBefore(found: FoundInstance) =
        journal.entry(found.key)?.takeIf { services.instances.get(it.instanceId) != null }

    /** Startet die Migration als Hintergrund-Task [TASK_KEY] und liefert dessen
     *  [Job]; jeder Fortschritt landet auch in [state]. */
    fun start(plan: MigrationPlan): Job =
        services.tasks.launch(TASK_KEY, "launcher-import", UiText.of(ImporterStrings.running)) { progress ->
            runner.run(plan) { s ->
                _state.value = s
                // With no current item the label is null, and the progress is reported with the
                // fraction alone.
                val label = s.current?.let { UiText.of(ImporterStrings.progressTitle, s.index, s.total, it) }
                progress.report(s.fraction, label)
            }
            // The task returns no result; callers read the outcome from state.
            null
        }

    /** Bricht den laufenden Migrationslauf ab. */
    fun cancel() {
        services.tasks.cancel(TASK_KEY)
    }

    /** Löscht den gespeicherten Lauf wieder, aber nur, wenn er nicht noch läuft. */
    fun clear() {
        // A null state also passes the != true check, so clearing twice is harmless. A state that
        // is still running is left in place.
        if (_state.value?.running != true) _state.value = null
    }

    /** Der Migrationsreport als Text (siehe [MigrationRunner]). */
    internal fun reportText(plan: MigrationPlan, state: MigrationState): String =
        runner.reportText(plan, state)

    companion object {
        /** Task-Key in [AppServices.tasks]. */
        const val TASK_KEY = "launcher-migration"
    }
}

val AppServices.launcherImport: LauncherImportServices
    get() = feature(LauncherImportServices::class) { LauncherImportServices(this) }
