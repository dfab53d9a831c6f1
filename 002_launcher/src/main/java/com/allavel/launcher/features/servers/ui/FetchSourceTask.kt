package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.ServerSource
import kotlinx.coroutines.CompletableJob

/** Fetches one source for the browser under the given job. */
internal class FetchSourceTask(
    private val browser: ServerBrowser,
    private val source: ServerSource,
    private val query: BrowseQuery,
    private val job: CompletableJob,
) {
    /**
     * Holds source, query and job so the fetch can be started later with no arguments.
     */
    suspend operator fun invoke() = browser.fetch(source, query, job)
}
