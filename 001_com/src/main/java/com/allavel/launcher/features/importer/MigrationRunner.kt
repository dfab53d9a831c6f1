/*
 * Carries out a migration plan in a fixed order and tracks its progress. It frees staging space,
 * sizes every instance and checks free disk space, then applies settings, Java and skins, and
 * finally imports the instances one at a time. Each step publishes a fresh copy of a single
 * MigrationState through the caller's callback. A per-instance results list, parallel to
 * plan.instances, feeds both the progress updates and the plain-text report. A report is written
 * whether the run succeeds, fails during setup or is cancelled.
 */
package com.allavel.launcher.features.importer

import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Runs a [MigrationPlan]: applies the settings, Java runtime and skins, imports each instance, records it in the
 * [MigrationJournal], pushes progress via `onState` and writes a report at the end.
 *
 * [identify] is called for every successfully imported instance; its failures are only logged.
 */
class MigrationRunner(
    private val importer: LauncherImporter,
    private val journal: MigrationJournal,
    private val reportDir: Path,
    private val language: () -> Language,
    private val applySettings: (FoundSettings) -> Unit,
    private val addJava: (Path) -> Boolean,
    private val addSkin: (FoundSkin) -> Unit,
    private val identify: suspend (String) -> Unit = {},
    private val freeSpace: () -> Long = { Long.MAX_VALUE }
) {
    private val log = LoggerFactory.getLogger(MigrationRunner::class.java)

    // Returns the last published state, including the report path, which is null if writing the
    // report failed. If the run is cancelled, the cancellation is re-thrown after the report is
    // written, so nothing is returned.
    suspend fun run(plan: MigrationPlan, onState: (MigrationState) -> Unit): MigrationState {
        var state = MigrationState(total = plan.instances.size)
        // Keeps the local state and the callback in step. Each later publish copies from the
        // newest state, so fields set earlier, such as settingsApplied, carry forward.
        fun publish(s: MigrationState) {
            state = s; onState(s)
        }
        publish(state)

        // Every entry starts as NOT_STARTED. Entries are replaced by index, so the report shows
        // untouched instances as not started after a failure or cancellation.
        val results = plan.instances.map { ItemResult(it.found.name, it.found.launcher, ItemStatus.NOT_STARTED) }.toMutableList()

        try {
            withContext(Dispatchers.IO) { importer.cleanupStaging() }

            // Sum the sizes up front so progress weights big instances correctly. A plan may carry the byte counts
            // from review ([InstanceChoice.bytes]); only the missing ones are measured here.
            val totals = withContext(Dispatchers.IO) {
                plan.instances.map { it.bytes ?: importer.measure(it.found, ImportOptions(skipWorlds = it.skipWorlds)).bytes }
            }
            val totalBytes = totals.sum()

            // Check the combined size against the free space before anything is copied.
            val free = withContext(Dispatchers.IO) { freeSpace() }
            // For example, 12 GB planned against 8 GB free aborts here, before any settings, skins
            // or instances are touched. The outer catch then publishes the error.
            if (free < totalBytes) throw UserFacingException(UiText.of(ImporterStrings.noSpace, formatBytes(totalBytes), formatBytes(free)))

            // Settings, Java and skins go before the instances.
            plan.settings?.let {
                applySettings(it)
                publish(state.copy(settingsApplied = true))
            }
            // javaAdded is set only when addJava returns true. A false result is still reported
            // later as Java not added.
            plan.javaPath?.let { if (addJava(it)) publish(state.copy(javaAdded = true)) }
            var okSkins = 0
            for (s in plan.skins) {
                try {
                    addSkin(s)
                    okSkins++
                } catch (t: Throwable) {
                    log.warn("Skin {} not added: {}", s.name, t.toString())
                }
            }
            // This is published even when okSkins is 0, so the state always reflects the skin
            // step. A failing skin is only logged and does not stop the run.
            publish(state.copy(skinsAdded = okSkins))

            var done = 0L
            // Holds the names actually assigned so far, so two plan entries with the same name get
            // distinct final names.
            val usedNames = mutableListOf<String>()
            for ((index, choice) in plan.instances.withIndex()) {
                // Cancellation is checked between instances, so an instance already in progress is
                // not cut off here.
                currentCoroutineContext().ensureActive()
                val fi = choice.found
                // Overall progress is the bytes of finished instances over the total. For example,
                // with sizes 100 and 300, starting the second instance shows 0.25.
                publish(state.copy(index = index + 1, current = fi.name, fraction = done.fraction(totalBytes), results = results.toList()))
                // Resolve the name against the names already taken in this run.
                val finalName = importer.uniqueName(fi.name, usedNames)
                try {
                    val res = importer.import_(fi, ImportOptions(finalName, choice.skipWorlds, plan.extraServers)) { progIn ->
                        publish(state.copy(fraction = (done + progIn.bytes).fraction(totalBytes)))
                    }
                    // Adds the name the importer produced, not finalName, so later uniqueness
                    // checks use what was really created.
                    usedNames.add(res.instance.name)
                    journal.record(fi.key, res.instance.id, res.instance.name)
                    results[index] = ItemResult(fi.name, fi.launcher, ItemStatus.IMPORTED, instanceId = res.instance.id, instanceName = res.instance.name, skipped = res.skippedFiles, servers = res.servers)
                    // Identify right after each import; failures are only logged.
                    try { identify(res.instance.id) } catch (t: Throwable) { log.warn("Identifying the mods of {} failed: {}", res.instance.id, t.toString()) }
                } catch (e: CancellationException) {
                    // The instance in progress is marked CANCELLED before the exception reaches
                    // the outer handler that writes the report.
                    results[index] = results[index].copy(status = ItemStatus.CANCELLED)
                    throw e
                } catch (e: Exception) {
                    log.warn("Migrating '{}' failed", fi.name, e)
                    results[index] = results[index].copy(status = ItemStatus.FAILED, error = e.toUiText())
                }
                // The measured size is added even after a failure, so progress still advances past
                // that instance.
                done += totals[index]
                publish(state.copy(fraction = done.fraction(totalBytes), results = results.toList()))
            }
            publish(state.copy(running = false, current = null, fraction = 1f, results = results.toList()))
        } catch (e: CancellationException) {
            // Cancelled: write the report under NonCancellable so writing it can't itself be cancelled, then re-throw.
            withContext(NonCancellable) {
                // The report is built from results here because state may still hold an older
                // results snapshot. The published state then carries the report path.
                publish(
                    state.copy(
                        running = false, current = null, results = results.toList(), cancelled = true,
                        report = writeReport(plan, state.copy(results = results, cancelled = true))
                    )
                )
            }
            throw e
        } catch (e: Exception) {
            // Setup failed: leave the running state and surface the error instead of crashing the whole run.
            log.warn("Migration failed", e)
            // After this, execution falls through to the shared report-writing code below, so a
            // setup failure still yields a report.
            publish(state.copy(running = false, current = null, error = e.toUiText(), results = results.toList()))
        }

        // This runs after both normal completion and setup failure. NonCancellable lets the file
        // write finish even if the caller is cancelled meanwhile.
        val path = withContext(NonCancellable + Dispatchers.IO) { writeReport(plan, state) }
        state = state.copy(report = path)
        publish(state)
        return state
    }

    // A total of 0 or less counts as complete. Otherwise, 50 of 200 gives 0.25, and the value is
    // clamped to 0..1.
    private fun Long.fraction(total: Long): Float = if (total <= 0L) 1f else (toDouble() / total).toFloat().coerceIn(0f, 1f)

    // ---- report ----

    /** Plain-text record of everything the migration did. Localised to [language]. */
    fun reportText(plan: MigrationPlan, state: MigrationState): String {
        val lang = language()
        fun t(key: Tr, vararg args: Any) = key.resolve(lang, *args)
        val sb = StringBuilder()
        sb.appendLine(t(ImporterStrings.reportTitle, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))))
        sb.appendLine()

        // Cancellation takes precedence, so the failure line appears only for runs that were not
        // cancelled.
        if (state.cancelled) sb.appendLine(t(ImporterStrings.reportCancelled))
        else if (state.error != null) sb.appendLine(t(ImporterStrings.reportFailed, state.error.resolve(lang)))

        sb.appendLine("## ${t(ImporterStrings.reportInstances)}")
        if (state.results.isEmpty()) sb.appendLine("- ${t(ImporterStrings.reportNone)}")
        for (r in state.results) {
            val head = "- [${r.launcher.displayName}] ${r.name}: "
            val line = when (r.status) {
                ItemStatus.IMPORTED -> t(ImporterStrings.reportImported, r.instanceName ?: r.name)
                ItemStatus.FAILED -> t(ImporterStrings.reportItemFailed, r.error?.resolve(lang) ?: "?")
                ItemStatus.CANCELLED -> t(ImporterStrings.reportItemCancelled)
                ItemStatus.NOT_STARTED -> t(ImporterStrings.reportItemNotStarted)
            }
            sb.appendLine(head + line)
            // Cuántos servidores se añadieron o estaban duplicados.
            val srv = r.servers
            // The servers line appears only when at least one server was added or was a duplicate.
            if (srv != null && (srv.added > 0 || srv.duplicates > 0)) {
                sb.appendLine("    ${t(ImporterStrings.reportServers, srv.added, srv.duplicates)}")
            }
            for (s in r.skipped) {
                sb.appendLine("    ${t(ImporterStrings.reportSkippedFile, s.path, t(reason(s.reason)))}")
            }
        }

        sb.appendLine()
        sb.appendLine("## ${t(ImporterStrings.reportSettings)}")
        val line = when {
            // Settings count as applied only if the state records it and the plan actually carried
            // settings.
            !state.settingsApplied || plan.settings == null -> t(ImporterStrings.reportSettingsKept)
            else -> t(ImporterStrings.reportSettingsApplied, plan.settingsFrom?.displayName ?: "?", describe(plan.settings))
        }
        sb.appendLine("- $line")
        plan.javaPath?.let {
            val l = if (state.javaAdded) t(ImporterStrings.reportJavaAdded, it.toString()) else t(ImporterStrings.reportJavaNotAdded, it.toString())
            sb.appendLine("- $l")
        }
        sb.appendLine("- ${t(ImporterStrings.reportSkins, state.skinsAdded)}")

        sb.appendLine()
        sb.appendLine("## ${t(ImporterStrings.reportAccounts)}")
        // This note is always written, even when no accounts are listed below it.
        sb.appendLine("- ${t(ImporterStrings.reportNoCredentials)}")
        for ((launcher, a) in plan.notImportedAccounts) {
            val why = if (a.kind == AccountKind.MICROSOFT) t(ImporterStrings.reportAccountSignIn) else t(ImporterStrings.reportAccountOffline)
            sb.appendLine("- [${launcher.displayName}] ${a.name}: $why")
        }

        // The notes section, and its blank line, are left out entirely when there are no notes.
        if (plan.notes.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("## ${t(ImporterStrings.reportNotes)}")
            for ((launcher, n) in plan.notes) sb.appendLine("- [${launcher.displayName}] ${n.resolve(lang)}")
        }
        return sb.toString()
    }

    // Settings of min 512, max 2048 and JVM args "-XX:+UseG1GC" give "-Xms512M -Xmx2048M
    // -XX:+UseG1GC". Missing parts are dropped, and all-null settings give an empty string.
    private fun describe(s: FoundSettings): String = buildList {
        s.minMemoryMb?.let { add("-Xms${it}M") }
        s.maxMemoryMb?.let { add("-Xmx${it}M") }
        s.jvmArgs?.takeIf { it.isNotBlank() }?.let { add(it) }
    }.joinToString(" ")

    // Creates the directory if needed and names the file by the current second. Every exception is
    // caught, so callers only ever see a path or null.
    private fun writeReport(plan: MigrationPlan, state: MigrationState): Path? = try {
        Files.createDirectories(reportDir)
        val path = reportDir.resolve("report-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt")
        Files.writeString(path, reportText(plan, state))
        log.info("Migration report written to {}", path)
        path
    } catch (t: Throwable) {
        // Best-effort: on failure there is simply no report file.
        log.warn("Could not write the migration report", t)
        null
    }

    companion object {
        /**
         * Maps each skip reason to its translatable label. The when covers every SkipReason case.
         */
        fun reason(r: SkipReason): Tr = when (r) {
            SkipReason.LINK -> ImporterStrings.skipLink
            SkipReason.UNSAFE_PATH -> ImporterStrings.skipUnsafe
            SkipReason.NOT_A_FILE -> ImporterStrings.skipNotFile
            SkipReason.ACCOUNT_FILE -> ImporterStrings.skipAccountFile
            SkipReason.WORLD_NOT_SELECTED -> ImporterStrings.skipWorld
        }

        fun formatBytes(bytes: Long): String = BackgroundTasks.formatBytes(bytes)
    }
}
