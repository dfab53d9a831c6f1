package com.allavel.launcher.core.inbox

import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

/**
 * Turns background-task completions into [Inbox] messages: a finished task becomes its done
 * message, a failed one becomes "failed: …". Only the task groups in [GROUPS] are recorded.
 *
 * Deep-link: a completion whose action is [TaskAction.OpenInstance] carries
 * [InboxTarget.Instance] so tapping the message opens that instance.
 */
object InboxTasks {

    /** Task groups whose completions are recorded in the inbox. */
    private val GROUPS = setOf(
        "modpack",
        "server-modpack",
        "launcher-import",
        "export",
    )

    /** Completion observer that posts each recorded task outcome to [inbox]. */
    fun recorder(inbox: Inbox): (BackgroundTask, TaskDone?, Throwable?) -> Unit =
        { task, done, error -> entry(task, done, error)?.let { (title, target) ->
            inbox.post(InboxCategory.DOWNLOAD, title, target = target)
        } }

    /** Maps a task completion to an inbox entry (title + optional deep-link target), or null for
     *  groups that aren't recorded or when there is neither a result nor an error. */
    fun entry(task: BackgroundTask, done: TaskDone?, error: Throwable?): Pair<UiText, InboxTarget?>? {
        // Unlisted groups yield null even when the task failed.
        if (task.group !in GROUPS) return null
        // Error is checked before done, so a completion carrying both is recorded as a failure,
        // and a failure never gets a deep-link target.
        return when {
            error != null -> (UiText.of(InboxStrings.failed) + UiText.Raw(": ") + task.title + UiText.Raw(" — ") + error.toUiText()) to null
            // Only a TaskAction.OpenInstance action yields a target; any other or missing action
            // leaves the message as a plain label.
            done != null -> done.message to (done.action as? TaskAction.OpenInstance)?.let { InboxTarget.Instance(it.instanceId) }
            else -> null
        }
    }
}
