package com.allavel.launcher.features.modules.runtime

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * The driver for one module: a single background-thread executor with a fresh Rhino context per
 * invocation, budget enforcement, the UI tree / dispatch registry, and the
 * activate / render / dispatch / deactivate lifecycle. All Rhino work happens on this runtime's
 * own executor thread, in generation-guarded tasks.
 */
class ModuleRuntime(
    val source: ModuleSource,
    private val host: ModuleHost,
    private val listener: RuntimeListener = object : RuntimeListener {},
) {
    val id: String get() = source.manifest.id
    val manifest: ModuleManifest get() = source.manifest

    val log = ModuleLog(source.manifest.id)
    val storage = ModuleStorage(source.storageFile)

    private val _state = MutableStateFlow<ModuleState>(ModuleState.Disabled)
    val state: StateFlow<ModuleState> = _state.asStateFlow()

    private val _page = MutableStateFlow<PageNode?>(null)
    /** The latest rendered page tree. */
    val page: StateFlow<PageNode?> = _page.asStateFlow()

    /** Bumps on every render. */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** True while script code is executing. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val queue = LinkedBlockingQueue<Runnable>()
    // One thread serializes all Rhino work for this module; the 16 MiB stack allows deep script
    // recursion before StackOverflowError. The queue is unbounded, and dispatch() enforces its own
    // limit.
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, queue,
        ThreadFactory { r ->
            Thread(null, r, "module-${source.manifest.id}", 16L * 1024 * 1024).apply { isDaemon = true }
        },
    )
    private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "module-watchdog-${source.manifest.id}").apply { isDaemon = true }
    }
    private val pendingEvents = AtomicInteger(0)
    private val generation = AtomicLong(0)

    // Executor-thread confined (plus written by the watchdog, which only flips `cancelled`).
    private var scope: ModuleScope? = null
    private var allavelRoot: AllavelRoot? = null
    private var tree: UiTree? = null
    private var renderedDuringActivation = false
    @Volatile internal var deactivating = false
        private set
    @Volatile private var currentToken: InvocationToken? = null
    @Volatile private var currentBudget: Budget? = null
    private val budgetFailures = ArrayDeque<Long>()

    /** The module's official-only extension, built only for official modules; null otherwise. */
    val official: OfficialExtension? =
        if (source.official) host.officialExtension(this) else null

    /** The current invocation budget/token, for helpers (api.timeout, native callbacks). */
    internal val token: InvocationToken get() = currentToken ?: throw InvocationCancelledError()
    internal val budget: Budget get() = currentBudget ?: throw InvocationCancelledError()

    /** Load+activate. Resolves to the resulting state once activation finished (or failed). */
    fun activate(): CompletableFuture<ModuleState> {
        val gen = generation.incrementAndGet()
        _state.value = ModuleState.Starting
        return submit {
            // A deactivate() or another activate() between submission and execution bumps the
            // generation; this task then does nothing.
            if (generation.get() != gen) return@submit
            runActivation()
        }.thenApply { _state.value }
    }

    /** Runs the module's deactivate() (within the 2-second budget), then marks the module disabled. */
    fun deactivate(): CompletableFuture<Unit> {
        // Tasks already queued captured the old generation, so after this bump each returns early
        // instead of touching the module.
        generation.incrementAndGet() // drop all queued work behind this
        // Stop any in-flight invocation first.
        currentBudget?.cancelled = true
        currentToken?.cancel()
        // Let the official extension abort its own in-flight async work.
        official?.onDeactivating()
        return submit {
            if (_state.value == ModuleState.Active) runDeactivate()
            scope = null
            tree = null
            _page.value = null
            _state.value = ModuleState.Disabled
        }
    }

    /** Stops the executors. */
    fun shutdown() {
        executor.shutdown()
        watchdog.shutdownNow()
    }

    /** Posts a user event (click/toggle/input/selection) to the module's executor, dropping it if
     *  the module is not active or the queue is full (bound 100). Once queued, [onDone] runs on the
     *  executor thread after the handler returns, even when nothing is dispatched (stale
     *  generation, inactive state, no registered handler). */
    fun dispatch(ref: HandlerRef, args: List<Any?> = emptyList(), onDone: (() -> Unit)? = null) {
        if (_state.value != ModuleState.Active) {
            return
        }
        // Increment first, then check, so concurrent callers cannot both slip past the bound; on
        // overflow the increment is undone so the count stays accurate.
        if (pendingEvents.incrementAndGet() > 100) {
            pendingEvents.decrementAndGet()
            log.add(ModuleLogLevel.WARN, "Event queue full (100); dropped ${ref.prop} on ${ref.nodeId}")
            return
        }
        val gen = generation.get()
        submit {
            // Decremented when the task starts, so the counter tracks only events still waiting in
            // the queue.
            pendingEvents.decrementAndGet()
            try {
                if (generation.get() != gen || _state.value != ModuleState.Active) return@submit
                val t = tree ?: return@submit
                val fn = t.handlers[ref] as? Function ?: return@submit
                invokeHandler(fn, args, "${ref.prop} handler")
            } finally {
                // In finally, so onDone runs even when the handler throws or the event is stale.
                onDone?.invoke()
            }
        }
    }

    // After shutdown the executor rejects work; the future is then completed normally so callers
    // never hang, and activate() resolves to whatever state is current.
    private fun submit(task: () -> Unit): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        try {
            executor.execute {
                try {
                    task()
                    future.complete(Unit)
                } catch (t: Throwable) {
                    future.completeExceptionally(t)
                }
            }
        } catch (e: RejectedExecutionException) {
            future.complete(Unit)
        }
        return future
    }

    // ── Invocation scaffold ──────────────────────────────────────────────────────────────────

    /** Fresh context + budget wrapper around one bounded invocation. Executor thread only. */
    private inline fun <T> invocation(budget: Budget, block: (SandboxContext) -> T): T {
        // The finally undoes these steps in reverse, ending with Context.exit(), so the thread
        // holds no context between tasks and the token and budget getters throw once the
        // invocation is over.
        val cx = SandboxContextFactory.enterSandbox()
        val token = InvocationToken()
        cx.budget = budget
        currentBudget = budget
        currentToken = token
        _busy.value = true
        return try {
            // Re-snapshot the launcher state at every invocation boundary.
            allavelRoot?.let { root -> scope?.let { s -> AllavelApi.refreshLauncher(cx, s.library, root, host) } }
            block(cx)
        } finally {
            cx.budget = null
            currentBudget = null
            currentToken = null
            token.finish()
            _busy.value = false
            Context.exit()
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────────────────────

    private fun runActivation() {
        val m = source.manifest
        // minLauncher gate happens even before any script executes.
        if (SemVer.compare(host.launcherVersion, m.minLauncher) < 0) {
            fail(
                "incompatible_launcher",
                "This module requires Allavel Launcher ${m.minLauncher} or newer (this is ${host.launcherVersion}).",
                null,
            )
            return
        }
        val budget = Budget()
        try {
            invocation(budget) { cx ->
                val s = createModuleScope(cx)
                scope = s
                tree = null
                renderedDuringActivation = false

                allavelRoot = AllavelApi.install(cx, s, this, host)
                // Run the main module file, then look up its global activate().
                cx.evaluateString(s.global, readMain(), m.main, 1, null)
                val activate = ScriptableObject.getProperty(s.global, "activate")
                if (activate !is Function) {
                    fail("invalid_argument", "The module does not define a global function named activate.", null)
                    // invocation is inline, so this returns from runActivation itself and skips
                    // the Active transition below; the finally in invocation still exits the
                    // context.
                    return
                }
                val ctx = AllavelApi.contextObject(cx, s, this, host)
                activate.call(cx, s.global, s.global, arrayOf(ctx))
            }
            // fail() inside the invocation only records Errored and returns, so the state has to
            // be checked again here.
            if (_state.value is ModuleState.Errored) return // fail() already recorded it
            // Only applies when nothing was rendered, so a module with no UI still has a page to
            // show.
            if (!renderedDuringActivation && _page.value == null) {
                // Module with no UI: synthesize a root node named from the manifest.
                _page.value = PageNode("root", null, m.name, null, emptyList(), emptyList())
            }
            _state.value = ModuleState.Active
            log.add(ModuleLogLevel.DEBUG, "Activated ${m.id} ${m.version}")
        } catch (e: Throwable) {
            handleInvocationFailure(e, fatal = true, what = "activation")
        }
    }

    private fun runDeactivate() {
        val s = scope ?: return
        val fn = ScriptableObject.getProperty(s.global, "deactivate") as? Function ?: return
        // While set, render() ignores trees, so deactivate() cannot replace the live page.
        deactivating = true
        val budget = Budget(DEACTIVATE_BUDGET_NANOS)
        // Cancellation is set from the watchdog thread because the executor thread is busy running
        // deactivate() and cannot time itself.
        val timer = watchdog.schedule(
            Runnable { budget.cancelled = true; currentToken?.cancel() },
            DEACTIVATE_BUDGET_NANOS,
            TimeUnit.NANOSECONDS,
        )
        try {
            invocation(budget) { cx -> fn.call(cx, s.global, s.global, emptyArray()) }
        } catch (e: InvocationCancelledError) {
            log.add(ModuleLogLevel.WARN, "deactivate() exceeded its 2-second limit and was stopped")
        } catch (e: BudgetExceededError) {
            log.add(ModuleLogLevel.WARN, "deactivate() stopped: ${e.reason}")
        } catch (e: Throwable) {
            val (msg, stack) = JsBridge.describeThrown(e)
            log.add(ModuleLogLevel.ERROR, "Uncaught error in deactivate: $msg", stack)
        } finally {
            // cancel(false) never interrupts the watchdog if it is already flipping the flag; it
            // only stops a timer that has not fired.
            timer.cancel(false)
            deactivating = false
        }
    }

    /** Runs an event/selection handler under a fresh per-invocation budget. Executor thread only. */
    private fun invokeHandler(fn: Function, args: List<Any?>, what: String) {
        val s = scope ?: return
        try {
            invocation(Budget()) { cx -> fn.call(cx, s.global, s.global, args.toTypedArray()) }
        } catch (e: Throwable) {
            handleInvocationFailure(e, fatal = false, what = what)
        }
    }

    private fun handleInvocationFailure(e: Throwable, fatal: Boolean, what: String) {
        when (e) {
            is InvocationCancelledError -> Unit
            is BudgetExceededError -> budgetFailure(e.reason)
            is OutOfMemoryError, is NegativeArraySizeException ->
                // A failed allocation counts as this module exceeding its memory budget.
                budgetFailure("memory budget exceeded (allocation failed)")
            is StackOverflowError -> budgetFailure("stack budget exceeded")
            is RhinoException -> {
                val (msg, stack) = JsBridge.describeThrown(e)
                // A location suffix is added only when a source name and a positive line number
                // are known.
                val loc = e.sourceName()?.let { src ->
                    if (e.lineNumber() > 0) " ($src:${e.lineNumber()})" else ""
                }.orEmpty()
                if (fatal) {
                    // A thrown script object such as { code: "x" } supplies its string code
                    // property as the error code; anything else falls back to "script_error".
                    val code = (e as? JavaScriptException)?.value
                        ?.let { it as? Scriptable }
                        ?.let { ScriptableObject.getProperty(it, "code") }
                        ?.let { it as? CharSequence }?.toString() ?: "script_error"
                    fail(code, "Uncaught error during $what: $msg$loc", stack)
                } else {
                    log.add(ModuleLogLevel.ERROR, "Uncaught error in $what: $msg$loc", stack)
                    listener.onHandlerError(this, "$msg$loc")
                }
            }
            else -> {
                // The stack is cut to its first 12 lines to keep the log entry short.
                log.add(ModuleLogLevel.ERROR, "Internal error during $what: $e", e.stackTraceToString().lines().take(12).joinToString("\n"))
                if (fatal) fail("internal_error", "Internal launcher error during $what: ${e.message ?: e}", null)
                else listener.onHandlerError(this, e.message ?: e.toString())
            }
        }
    }

    // Sliding 10-minute window (600,000 ms). Failures at 0, 4 and 9 minutes give three entries and
    // auto-disable; at 0, 4 and 11 minutes the first is dropped (11 − 0 > 10), leaving two.
    private fun budgetFailure(reason: String) {
        val now = System.currentTimeMillis()
        val exceeded = synchronized(budgetFailures) {
            budgetFailures.addLast(now)
            while (budgetFailures.isNotEmpty() && now - budgetFailures.first() > 10 * 60 * 1000L) {
                budgetFailures.removeFirst()
            }
            budgetFailures.size >= 3
        }
        // Clearing scope and tree makes later dispatches and handler calls return early until the
        // module is activated again.
        scope = null
        tree = null
        _page.value = null
        log.add(ModuleLogLevel.ERROR, "Budget exceeded: $reason" +
            if (exceeded) " (third time in 10 minutes; the module was disabled)" else "")
        _state.value = ModuleState.Errored("budget_exceeded", "The module exceeded its budget: $reason.", null, exceeded)
        if (exceeded) listener.onAutoDisabled(this)
    }

    private fun fail(code: String, message: String, stack: String?) {
        scope = null
        tree = null
        _page.value = null
        log.add(ModuleLogLevel.ERROR, message, stack)
        _state.value = ModuleState.Errored(code, message, stack)
    }

    private fun readMain(): String {
        val bytes = Files.readAllBytes(source.dir.resolve(source.manifest.main))
        // Malformed or unmappable bytes become replacement characters instead of making activation
        // throw.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        // A leading byte-order mark would otherwise reach the script parser as source text.
        return text.removePrefix("\uFEFF")
    }

    // ── Render sink ──────────────────────────────────────────────────────────────────────────

    internal fun render(tree: UiTree) {
        if (deactivating) return // deactivate may not render to the live page
        this.tree = tree
        renderedDuringActivation = true
        _page.value = tree.root
        _revision.value = _revision.value + 1
    }

    internal fun libraryScope(): ScriptableObject =
        scope?.library ?: throw InvocationCancelledError()

    /** Resolves once every task queued before it has run. */
    fun idle(): CompletableFuture<Unit> = submit { }

    companion object {
        /**
         * Two seconds expressed in nanoseconds, used both as the budget and as the watchdog delay.
         */
        private const val DEACTIVATE_BUDGET_NANOS = 2_000_000_000L
    }
}
