package com.allavel.launcher.features.java

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.hosting.local.McJarsApi
import com.allavel.launcher.features.storage.FilesInUse
import com.allavel.launcher.features.storage.StorageScanner
import com.allavel.launcher.features.storage.filesInUse
import com.allavel.launcher.game.java.InstalledRuntime
import com.allavel.launcher.game.java.JavaDetails
import com.allavel.launcher.game.java.JavaDetailsProbe
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.java.SystemJavaDetector
import com.allavel.launcher.game.launch.LaunchService
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.absolute
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Orchestrates the Java manager. The overview (managed + system +
 * custom runtimes) is built by [scan], run in the background off
 * [services.tasks]; delete/repair are long-running tasks gated by [use].
 * [BetaFeature.JAVA_MANAGER] off → refresh, repair, delete and adding a
 * custom path refuse, checked at the operation itself.
 */
class JavaManager(private val services: AppServices) {

    private val _listing = MutableStateFlow<JavaListing?>(null)

    /** Latest published scan — null until the first one finishes. */
    val listing: StateFlow<JavaListing?> = _listing.asStateFlow()

    private fun requireBeta() {
        if (!services.settings.current.isEnabled(BetaFeature.JAVA_MANAGER)) {
            throw UserFacingException(UiText.of(JavaStrings.betaOff))
        }
    }

    /**
     * Runs [scan] as a task under [SCAN_KEY] and publishes the result to
     * [listing].
     */
    fun refresh(): Job = services.tasks.launch(
        SCAN_KEY, TASK_GROUP, UiText.of(JavaStrings.scanning),
    ) {
        requireBeta()
        // Off the caller's thread because the scan measures directory sizes and runs each Java
        // executable.
        _listing.value = withContext(Dispatchers.IO) { scan() }
        null
    }

    fun scan(): JavaListing {
        // Largest runtimes first; the system list below is ordered the same way.
        val managed = services.javaRuntimes.installed().map { rt ->
            ManagedJava(
                rt,
                StorageScanner.measure(rt.directory).first.toLong(),
                JavaDetailsProbe.probe(rt.executable),
            )
        }.sortedByDescending { it.bytes }
        val system = SystemJavaDetector(services.platform.os, exclude = services.paths.runtimes)
            .detect()
            .map { DetectedJava(it, StorageScanner.measure(it.home).first.toLong()) }
            .sortedByDescending { it.bytes }
        val custom = services.settings.current.customJavas.map { p ->
            val path = runCatching { Paths.get(p) }.getOrNull()
            // A custom entry that fails to parse or is not a regular file stays listed with exists
            // = false and no details, so the user can still remove it.
            val exists = path != null && path.isRegularFile()
            // exists is true only when path parsed, so path is non-null here.
            CustomJava(p, details = if (exists) JavaDetailsProbe.probe(path!!) else null, exists = exists)
        }
        return JavaListing(managed, system, custom)
    }

    /**
     * Current use of an installed [runtime], recomputed from shared state
     * on every call. [inUse] may be passed in when it is already computed.
     */
    fun use(runtime: InstalledRuntime, inUse: FilesInUse = services.filesInUse()): RuntimeUse =
        usage(
            runtime,
            services.instances.state.value.instances,
            services.settings.current,
            inUse,
        )

    /**
     * Repair [runtime] in place; refused while a running game or server
     * uses it ([use] re-checked inside the task). Keyed per component
     * under [TASK_PREFIX].
     */
    fun repair(runtime: InstalledRuntime): Job = services.tasks.launch(
        TASK_PREFIX + runtime.marker.component,
        TASK_GROUP,
        UiText.of(JavaStrings.repairing, runtime.marker.component),
    ) { progress ->
        requireBeta()
        // Checked inside the task, not when it is queued, because a game may have started in
        // between.
        if (use(runtime) == RuntimeUse.Running) throw UserFacingException(UiText.of(JavaStrings.inUse))
        services.javaRuntimes.repair(runtime) { p ->
            progress.report(p.fraction, BackgroundTasks.downloadDetail(p))
        }
        // Republished so the listing shows the repaired runtime's new size and details.
        _listing.value = withContext(Dispatchers.IO) { scan() }
        TaskDone(UiText.of(JavaStrings.repaired, runtime.marker.component))
    }

    /**
     * Delete a managed [runtime] unless it's running or referenced —
     * re-checked inside the task immediately before removal.
     */
    fun delete(runtime: InstalledRuntime): Job = services.tasks.launch(
        TASK_PREFIX + runtime.marker.component,
        TASK_GROUP,
        UiText.of(JavaStrings.deleting, runtime.marker.component),
    ) {
        requireBeta()
        // Re-checked right before removal for the same reason; any use, running or just
        // referenced, aborts without touching the directory.
        when (val u = use(runtime)) {
            RuntimeUse.Running -> throw UserFacingException(UiText.of(JavaStrings.inUse))
            is RuntimeUse.Referenced -> throw UserFacingException(
                UiText.of(JavaStrings.referenced, u.instances.joinToString()),
            )
            RuntimeUse.Free -> {}
        }
        services.javaRuntimes.delete(runtime)
        _listing.value = withContext(Dispatchers.IO) { scan() }
        TaskDone(UiText.of(JavaStrings.deleted, runtime.marker.component))
    }

    /**
     * Register a user path — same validation as the setting
     * ([LaunchService.validateCustomJava]) and a real probe; it can be
     * forgotten again with [removeCustom].
     */
    suspend fun addCustom(raw: String): JavaDetails {
        requireBeta()
        val path = LaunchService.validateCustomJava(raw)
        val details = JavaDetailsProbe.probe(path)
            ?: throw UserFacingException(UiText.of(JavaStrings.notJava, path.toString()))
        // Stored absolute and normalized so "./java" and its full path become one entry. The
        // contains check below makes re-adding the same file a no-op.
        val entry = path.absolute().normalize().toString()
        services.settings.update { s ->
            if (s.customJavas.contains(entry)) s else s.copy(customJavas = s.customJavas + entry)
        }
        return details
    }

    /**
     * Matches the stored string exactly, so pass the normalized value from the listing, not the
     * user's raw input. List minus removes only the first equal entry.
     */
    fun removeCustom(path: String) { services.settings.update { s -> s.copy(customJavas = s.customJavas - path) } }

    companion object {
        /** Task key of the overview scan. */
        const val SCAN_KEY = "java-scan"

        /** Task group of every Java task. */
        const val TASK_GROUP = "java"

        /** Per-component key prefix of the [repair] and [delete] tasks. */
        private const val TASK_PREFIX = "java-runtime:"

        /**
         * Who uses [runtime]: running if a game is starting, a running
         * game's Java lies inside its directory, or an active server needs a
         * major that resolves to its component; otherwise referenced by the
         * instances and custom paths that point at it, or free.
         */
        fun usage(
            runtime: InstalledRuntime,
            instances: List<Instance>,
            settings: LauncherSettings,
            inUse: FilesInUse,
        ): RuntimeUse {
            // Normalized once here so the startsWith checks below compare against a stable
            // absolute form, whatever form the runtime's directory was stored in.
            val dir = runtime.directory.absolute().normalize()
            val component = runtime.marker.component
            // While any game is starting, every runtime reports Running, not only the one that
            // game will use.
            if (inUse.games.starting ||
                inUse.games.javaExecutables.any { it.startsWith(dir) } ||
                inUse.activeServerJavaMajors.any { major -> component in componentsFor(major) }
            ) return RuntimeUse.Running
            // The names mix instance names with raw custom Java paths, and duplicates are kept;
            // the list is only joined for the message shown on delete.
            val names = instances
                .filter { component.overrides(it.settings.javaMajor) || it.settings.javaPath.isInside(dir) }
                .map { it.name } +
                settings.customJavas.filter { it.isInside(dir) }
            return if (names.isEmpty()) RuntimeUse.Free else RuntimeUse.Referenced(names)
        }

        /** Every component id that resolves to major [m]. */
        private fun componentsFor(m: Int): Set<String> =
            setOf(JavaRuntimeManager.refForMajor(m).component, McJarsApi.javaComponent(m), "adoptium-$m")

        /**
         * Null, blank-after-trim or unparsable paths count as not inside, so a bad setting never
         * makes a runtime look referenced. Path.startsWith compares whole name elements, so a
         * sibling directory sharing a prefix (e.g. "jre-17" vs "jre-17b") does not match.
         */
        private fun String?.isInside(dir: Path): Boolean = this != null &&
            runCatching { Path.of(trim()).absolute().normalize().startsWith(dir) }.getOrDefault(false)

        /** Does this setting's Java selection force [component]? */
        private fun String.overrides(major: Int?): Boolean =
            major != null && (this == JavaRuntimeManager.refForMajor(major).component ||
                this == "adoptium-$major")
    }
}
