package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.BrowseQuery
import com.allavel.launcher.features.servers.ServerSource
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs one fetch per source in parallel and awaits them all. */
internal class AwaitSources(
    private val needs: List<ServerSource>,
    private val browser: ServerBrowser,
    private val query: BrowseQuery,
    private val job: CompletableJob,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Each source gets its own async child of scope. awaitAll resumes with the first failure
        // instead of waiting for the rest. An empty needs list returns at once.
        needs.map { source -> scope.async { FetchSourceTask(browser, source, query, job)() } }.awaitAll()
    }
}
