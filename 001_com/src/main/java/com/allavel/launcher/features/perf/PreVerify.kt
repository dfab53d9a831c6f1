package com.allavel.launcher.features.perf

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.settings.isEnabled
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Idle game-file pre-verification: runs the launcher's prewarm for an instance in
 * the background while the user shows intent without starting anything, so a
 * later Play has less work left to do.
 *
 * Triggers are hovering a card past a short dwell, or opening an instance.
 * Only one pre-verify runs at a time, and it is cancelled as soon as the user
 * actually launches ([yieldTo]). Beta-gated.
 */
class PreVerify(private val services: AppServices) {
    private val lock = Any()
    private var running: Pair<String, Job>? = null
    private var pendingHover: Pair<String, Job>? = null

    /** Instance id → time its pre-verify last finished; avoids re-running per hover. */
    private val doneAt = ConcurrentHashMap<String, Long>()

    /**
     * The hover-dwell path: cursor entering/leaving a card. Entering schedules
     * the pre-verify after [HOVER_DWELL_MS]; leaving cancels a not-yet-started one.
     * A pre-verify that is already running is left alone.
     */
    fun hover(instanceId: String, inside: Boolean) {
        synchronized(lock) {
            if (inside) {
                if (!services.settings.current.performance.preVerifyOnHover) return
                if (!wanted(instanceId)) return
                // Only the most recently entered card keeps a pending dwell.
                pendingHover?.second?.cancel()
                pendingHover = instanceId to services.scope.launch {
                    delay(HOVER_DWELL_MS)
                    start(instanceId)
                }
            } else {
                if (pendingHover?.first == instanceId) pendingHover?.second?.cancel()
                pendingHover = null
                // No yieldTo here: a bare hover-off is not proof of launch intent.
            }
        }
    }

    /**
     * Intent signal other than the hover dwell. Immediate: the user already
     * showed intent, waiting buys nothing.
     */
    fun opened(instanceId: String) {
        if (wanted(instanceId)) start(instanceId)
    }

    /** The user is launching [instanceId]: cancel the running pre-verify, if any. */
    fun yieldTo(instanceId: String) {
        synchronized(lock) {
            running?.let { (id, job) ->
                job.cancel()
                log.debug("Pre-verify of {} stopped: {} is launching", id, instanceId)
            }
            running = null
        }
    }

    /**
     * All gates: beta flag, not signed in through the Minecraft Launcher, a loadable
     * non-transient instance, nothing in use or running, and no recent pre-verify.
     */
    private fun wanted(instanceId: String): Boolean {
        val s = services.settings.current
        if (!(s.isEnabled(BetaFeature.PRE_VERIFY) && s.signInMethod != SignInMethod.MINECRAFT_LAUNCHER)) return false
        if (services.instances.get(instanceId) == null || services.instances.isTransient(instanceId)) return false
        if (services.launcher.inUse().any) return false
        if (services.launcher.session(instanceId)?.state?.value?.isActive == true) return false
        // An instance with no entry counts as finished at 0, so it passes. One done at time T is
        // eligible again at T + 900000 ms.
        return System.currentTimeMillis() - (doneAt[instanceId] ?: 0L) >= FRESH_MS
    }

    private fun start(instanceId: String) {
        synchronized(lock) {
            // At most one pre-verify runs at a time. A finished job left in running does not block
            // a new one.
            if (running?.second?.isActive == true) return
            // Gates are checked again because the dwell delay has passed, and a launch or another
            // pre-verify may have started meanwhile.
            if (!wanted(instanceId)) return
            val job = services.scope.launch(Dispatchers.IO) {
                val t0 = System.currentTimeMillis()
                try {
                    services.launcher.prewarm(instanceId)
                    doneAt[instanceId] = System.currentTimeMillis()
                    log.info("Pre-verified {} in {} ms", instanceId, System.currentTimeMillis() - t0)
                } catch (e: CancellationException) {
                    // Cancellation from yieldTo or a dwell cancel must not count as a failure.
                    // Rethrowing skips the doneAt back-off, so a pre-verify stopped by a launch
                    // can run again on the next hover.
                    throw e
                } catch (e: Exception) {
                    // Back off via doneAt so a failing instance is not retried on every hover.
                    doneAt[instanceId] = System.currentTimeMillis()
                    log.info("Pre-verify of {} failed: {}", instanceId, e.toString())
                } finally {
                    // Only clears its own entry. After yieldTo, running may already name another
                    // instance's job.
                    synchronized(lock) { if (running?.first == instanceId) running = null }
                }
            }
            // Assigned while still holding the lock. The job's finally block also takes the lock,
            // so it cannot clear running before this entry exists.
            running = instanceId to job
        }
    }

    private val log = LoggerFactory.getLogger(PreVerify::class.java)

    companion object {
        /** How long the cursor must rest on a card before it counts as intent. */
        const val HOVER_DWELL_MS = 700L

        /** A pre-verify is trusted this long before the instance is checked again. */
        const val FRESH_MS = 15 * 60_000L
    }
}
