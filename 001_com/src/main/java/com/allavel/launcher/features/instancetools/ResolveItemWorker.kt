/*
 * Resolves one template item into an optional candidate while holding a permit of a shared
 * semaphore, then counts the completion and reports progress. All workers built for one item list
 * share the counter and progress sink, so n follows the order in which workers finish, not their
 * position in the list.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

// Résout un item de modpack en candidat, sous le permis de `limit`, et publie la
// progression « résolution des contenus… [n/total] ».
internal class ResolveItemWorker(
    private val limit: Semaphore,
    private val templates: InstanceTemplates,
    private val module: InstanceContent,
    private val instance: Instance,
    private val item: TemplateItem,
    private val done: AtomicInteger,
    private val progress: TaskProgress,
    private val items: List<TemplateItem>,
) {
    suspend operator fun invoke(): Pair<TemplateItem, Candidate?> =
        limit.withPermit {
            val candidate = templates.candidateFor(module, instance, item)
            val n = done.incrementAndGet()
            // With 10 items, the third worker to finish reports 0.3 and 3/10; coerceAtLeast(1)
            // keeps the divisor non-zero when the list is empty.
            progress.report(
                n.toFloat() / items.size.coerceAtLeast(1),
                UiText.of(InstanceToolsStrings.resolvingContent, n, items.size),
            )
            item to candidate
        }
}
