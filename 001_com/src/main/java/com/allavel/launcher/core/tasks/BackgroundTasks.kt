package com.allavel.launcher.core.tasks

import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs long operations as **background tasks** that report progress and can be cancelled.
 *
 * Each task is identified by a `key` (unique: only one task with the same key active at a time — re-entrant
 * calls return the existing job) and shows up in [tasks] with its progress and stage.
 *
 * The block runs in [scope] with a [TaskProgress] sink for progress/stage. Success, [TaskCancellation] and
 * errors are reported through [notifier]; a successful [TaskDone] may carry an [TaskDone.action], which is
 * emitted on [actions] when the user picks it.
 *
 * Whatever the outcome, the task is removed from [tasks] once it ends.
 *
 * [onFinished] runs after a task's snackbar is notified, on success and on errors other than
 * coroutine cancellation and [TaskCancellation].
 */
class BackgroundTasks(
    private val scope: CoroutineScope,
    private val notifier: Notifier,
    private val onFinished: (task: BackgroundTask, done: TaskDone?, error: Throwable?) -> Unit = { _, _, _ -> },
) {
    private val log = LoggerFactory.getLogger(BackgroundTasks::class.java)

    // Guarded by synchronizing on the map itself; every read and write below holds that lock.
    private val jobs = HashMap<String, Job>()
    private val _tasks = MutableStateFlow<Map<String, BackgroundTask>>(emptyMap())
    private val _actions = MutableSharedFlow<TaskAction>(extraBufferCapacity = 8)

    /** Active tasks (current progress). */
    val tasks: StateFlow<Map<String, BackgroundTask>> = _tasks.asStateFlow()

    /** Actions picked from the snackbars of finished tasks. */
    val actions: SharedFlow<TaskAction> = _actions.asSharedFlow()

    /**
     * Launches `block` as a background task. If a task with the same `key` is already active, it returns
     * its job (no-op). Returns the [Job]. A [TaskCancellation] shows its message as an info snackbar;
     * any other error (except coroutine cancellation) shows the translated message and logs the traceback.
     */
    fun launch(
        key: String,
        group: String,
        title: UiText,
        stage: UiText? = null,
        block: suspend (TaskProgress) -> TaskDone?,
    ): Job = synchronized(jobs) {
        val existing = jobs[key]
        // A finished job still in the map is replaced rather than returned.
        if (existing?.isActive == true) return existing
        // The task is published before the job exists, so progress reported by the block always
        // finds an entry.
        _tasks.update { it + (key to BackgroundTask(key, group, title, stage = stage)) }
        // Updates for a key no longer in the map leave it unchanged, so late progress after
        // removal cannot bring a task back.
        val progress = TaskProgress { fraction, s ->
            _tasks.update { m -> m[key]?.let { m + (key to it.copy(fraction = fraction, stage = s)) } ?: m }
        }
        // Register `job` in `jobs` BEFORE it runs: with `CoroutineStart.LAZY` its `invokeOnCompletion`
        // (which forgets the task) cannot fire until `job.start()` below, by which time `jobs[key] = job`
        // is already in place — so the success/error path and this callback can never race and miss each
        // other, leaving the task stuck in the active-tasks map.
        lateinit var job: Job
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val done = block(progress)
                done?.let { d ->
                    notifier.info(d.message, d.action?.let {
                        UserMessage.Action(it.label) { _actions.tryEmit(it) }
                    })
                }
                // This must run before the finally block's forget, since finished reads the task
                // from the map and skips the hook once it is gone.
                finished(key, done, null)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation gets no snackbar and no hook call.
                throw e
            } catch (e: Throwable) {
                if (e is TaskCancellation) {
                    // An info snackbar only, with no log entry and no onFinished call.
                    notifier.info(e.uiText)
                } else {
                    // The title is logged in English whatever the UI language is.
                    log.warn("Task {} ({}) failed", key, title.resolve(Language.EN), e)
                    notifier.error(e.toUiText())
                    finished(key, null, e)
                }
            } finally {
                forget(key, job)
            }
        }
        // This covers a job cancelled before its body runs, where the finally block never
        // executes; calling forget twice is harmless.
        job.invokeOnCompletion { forget(key, job) }
        jobs[key] = job
        job.start()
        job
    }

    /**
     * Runs the [onFinished] hook once a task's terminal outcome is known (a [done] on success,
     * an [error] otherwise). Called from the task body after its snackbar, if any, is notified.
     */
    private fun finished(key: String, done: TaskDone?, error: Throwable?) {
        val task = _tasks.value[key] ?: return
        // A failing hook is logged and swallowed, so a successful task is never reported as
        // failed.
        runCatching { onFinished(task, done, error) }
            .onFailure { log.warn("Finished-task hook failed for {}", key, it) }
    }

    /** Cancels the task identified by `key` if it is active. */
    fun cancel(key: String) {
        synchronized(jobs) { jobs[key] }?.cancel()
    }

    private fun forget(key: String, job: Job) {
        synchronized(jobs) {
            // The identity check stops an older job's cleanup from removing a newer job registered
            // under the same key.
            if (jobs[key] === job) {
                jobs.remove(key)
                _tasks.update { it - key }
            }
        }
    }

    companion object {
        /** The `"done/total · bytes"` secondary line for a per-file download progress [p]. */
        fun downloadDetail(p: DownloadProgress): UiText =
            UiText.Raw("${p.completedFiles}/${p.totalFiles} · ${formatBytes(p.downloadedBytes)}")

        /** Formats a size as GB/MB/KB/B (e.g. `2.1 GB`). */
        internal fun formatBytes(bytes: Long): String = when {
            // Sizes use the default locale's decimal separator, and 1536 bytes gives "2 KB", 1023
            // gives "1023 B".
            bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
            bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            bytes >= 1024L -> "%.0f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
