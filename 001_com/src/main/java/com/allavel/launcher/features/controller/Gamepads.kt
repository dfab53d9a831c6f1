package com.allavel.launcher.features.controller

import com.allavel.launcher.core.AppServices

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Turns a real gamepad into [NavAction]s and a plain state for the UI.
 *
 * Input paths, picked by OS:
 * - Windows: XInput first, WinMM joystick second.
 * - Linux: joystick device nodes (`/dev/input/js*`).
 * - Other systems are not supported; [supported] is false there.
 *
 * Start/stop are idempotent; while no pad is connected the reader looks again
 * every second and a half (on Windows only while the launcher has focus).
 * [windowFocused] slows the reader down but never stops it: [connected]
 * always reflects the hardware.
 */
class Gamepads(
    private val os: OsFamily = Platform.current.os,
    private val winmm: () -> PadReader? = {
        if (os == OsFamily.WINDOWS) WinMmJoystick.load() else null
    },
    private val xinput: () -> PadReader? = { XInput.load() },
) {
    private val log = LoggerFactory.getLogger(Gamepads::class.java)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _device = MutableStateFlow<String?>(null)
    /** What the reader found, e.g. "Linux joystick /dev/input/js0"; null while nothing is attached. */
    val device: StateFlow<String?> = _device.asStateFlow()

    private val _pad = MutableStateFlow(PadState())
    val pad: StateFlow<PadState> = _pad.asStateFlow()

    /** The most recent confirmed [NavAction]. */
    private val _lastInput = MutableStateFlow<PadInputEvent?>(null)
    val lastInput: StateFlow<PadInputEvent?> = _lastInput.asStateFlow()

    /**
     * Confirmed navigation actions (edges + repeats). A hot shared flow with a
     * small extra buffer and no replay: without a collector an action is dropped.
     */
    private val _actions = MutableSharedFlow<NavAction>(extraBufferCapacity = 16)
    val actions: SharedFlow<NavAction> = _actions.asSharedFlow()
    /** Total confirmed input; counts repeats, so it ticks while a direction is
     * held even though its label does not change. */
    private var inputCount = 0L
    @Volatile private var lastIgnoredLog = 0L

    /** Id of the currently focused tile. */
    val focusedTile = MutableStateFlow<String?>(null)

    /**
     * Whether the launcher window has focus. While unfocused the reader polls
     * less often and does not rescan for a pad.
     */
    val windowFocused = MutableStateFlow(false)

    /**
     * Log every pad state change and emitted [NavAction]. Enabled with
     * `-Denzonic.controller.debug=true`; read per event, so it can also be toggled at runtime.
     */
    @Volatile var verbose: Boolean =
        System.getProperty("allavel.controller.debug") == "true"

    @Volatile private var worker: Thread? = null
    @Volatile private var running = false
    /** Bumped on every stop/start so a stopped worker can't clobber state the new one set. */
    @Volatile private var generation = 0
    @Volatile private var openStream: InputStream? = null

    /** Controllers are detected only on Windows and Linux (see class doc). */
    val supported: Boolean get() = os == OsFamily.WINDOWS || os == OsFamily.LINUX

    @Synchronized
    fun start() {
        if (running || !supported) return
        running = true
        generation++
        val gen = generation
        worker = thread(name = "gamepads", isDaemon = true) {
            // Both checks are needed: `running` alone would keep a worker alive after a quick
            // stop()/start(), because the new start sets it back to true; the generation check
            // makes that old worker exit.
            val alive = { running && generation == gen }
            try {
                if (os == OsFamily.WINDOWS) pollWindows(alive) else readLinux(alive)
            } catch (_: InterruptedException) {
                // stop(); state is reset below
            } catch (t: Throwable) {
                log.warn("Gamepad reader stopped: {}", t.toString())
            }
            // Only the current generation resets state, so a stale worker ending late cannot mark
            // the newer worker's pad as disconnected.
            if (generation == gen) disconnected()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        generation++ // a worker still in its blocking read exits as stale
        runCatching { openStream?.close() }
        worker?.interrupt()
        worker = null
        // State is reset right away, without waiting for the worker to notice it is stale.
        disconnected()
    }

    /** A confirmed input arrived but navigation only reacts to the focused window. */
    fun noteIgnoredWhileUnfocused(action: NavAction) {
        val now = System.currentTimeMillis()
        // Without verbose logging, at most one notice every 10 s.
        if (verbose || now - lastIgnoredLog > 10_000L) {
            lastIgnoredLog = now
            log.info("Gamepad input {} ignored: the launcher window does not have focus", action)
        }
    }

    private fun disconnected() {
        _connected.value = false
        _device.value = null
        _pad.value = PadState()
    }

    private fun connectedTo(name: String) {
        _device.value = name
        _connected.value = true
        log.info("Gamepad connected: {}", name)
    }

    /** Publishes the state and emits every action the debounce releases. */
    private fun deliver(nav: GamepadNavigator, s: PadState) {
        if (s != _pad.value) {
            if (verbose) {
                log.info(
                    "Pad state: buttons=0x{} ({}) lx={} ly={}",
                    Integer.toHexString(s.buttons),
                    PadLabels.buttons(s).joinToString(" "),
                    s.lx, s.ly,
                )
            }
            _pad.value = s
        }
        // One update can release several actions (edges plus repeats); each gets its own count.
        for (action in nav.update(s, System.currentTimeMillis())) {
            inputCount += 1
            _lastInput.value = PadInputEvent(action, inputCount, System.currentTimeMillis())
            if (verbose) log.info("Pad action: {} (#{})", action, inputCount)
            // Drops the action if no collector is keeping up and the 16-slot buffer is full.
            _actions.tryEmit(action)
        }
    }

    // -- Windows: XInput + WinMM -------------------------------------------------

    private fun pollWindows(alive: () -> Boolean) {
        // XInput first, the WinMM joystick API second; either may fail to load.
        val readers = listOfNotNull(
            runCatching { xinput() }
                .onFailure { log.warn("XInput failed to load: {}", it.toString()) }
                .getOrNull(),
            runCatching { winmm() }
                .onFailure { log.warn("WinMM joystick API failed to load: {}", it.toString()) }
                .getOrNull(),
        )
        if (readers.isEmpty()) {
            log.info("No gamepad API available (XInput, WinMM); controller mode uses the keyboard")
            return
        }
        log.info(
            "Gamepad reader started: {}",
            readers.joinToString(", ") { "${it::class.java.simpleName} slots ${it.slots.first()}-${it.slots.last()}" },
        )
        val nav = GamepadNavigator()
        var reader: PadReader? = null
        var slot = -1
        // Logs the absence once, not every 1.5 s; it is cleared when a pad is found.
        var reportedNone = false
        while (alive()) {
            val r0 = reader
            if (r0 == null) {
                // First slot of the first API that answers with a state.
                val found = readers.firstNotNullOfOrNull { api ->
                    api.scanSlots().firstOrNull { api.read(it) != null }?.let { api to it }
                }
                // A scan can take a while, so this check stops a stale worker from publishing a
                // pad after stop().
                if (!alive()) break
                if (found == null) {
                    if (!reportedNone) {
                        log.info(
                            "No gamepad found (XInput slots 0-3 empty, no Windows game controller); " +
                                "looking again every 1.5 s while the launcher has focus",
                        )
                        reportedNone = true
                    }
                    _connected.value = false
                    waitBeforeNextScan(alive)
                    continue
                }
                reader = found.first
                slot = found.second
                reportedNone = false
                // Clears held-direction and repeat timing left from the previous pad.
                nav.reset()
                connectedTo(found.first.describe(found.second))
            }
            val r = reader ?: continue
            val state = r.read(slot)
            // A null read from the connected slot means the pad is gone; the next pass scans all
            // APIs again.
            if (state == null) {
                log.info("Gamepad disconnected: {}", _device.value)
                disconnected()
                reader = null
                slot = -1
                continue
            }
            deliver(nav, state)
            // About 60 polls a second with focus, 10 without.
            Thread.sleep(if (windowFocused.value) 16L else 100L)
        }
    }

    /**
     * Sleeps the scan interval, but counts it only while the window has
     * focus, so an unfocused launcher does not rescan.
     */
    private fun waitBeforeNextScan(alive: () -> Boolean) {
        var waited = 0L
        // Waits at least 1.5 s, then keeps sleeping in 250 ms steps until the window has focus.
        // For example, after 10 s unfocused, it returns within 250 ms of regaining focus.
        while (alive() && (waited < 1_500L || !windowFocused.value)) {
            Thread.sleep(250)
            waited += 250
        }
    }

    // -- Linux: joystick device --------------------------------------------------

    private fun readLinux(alive: () -> Boolean) {
        val nav = GamepadNavigator()
        // A Linux js_event is 8 bytes: u32 time, s16 value, u8 type, u8 number.
        val buf = ByteArray(8)
        while (alive()) {
            // The first readable js device is the pad (none → look again in 1.5 s).
            val device = (0..3).map { Path.of("/dev/input/js$it") }.firstOrNull { Files.isReadable(it) }
            if (device == null) {
                _connected.value = false
                Thread.sleep(1_500)
                continue
            }
            try {
                Files.newInputStream(device).use { input ->
                    openStream = input
                    connectedTo("Linux joystick $device")
                    synchronized(nav) { nav.reset() }
                    var state = PadState()
                    // A held direction produces no events, so a ticker keeps
                    // redelivering the latest state for repeats; both threads
                    // share the navigator under its lock.
                    val live = AtomicReference(PadState())
                    val ticker = thread(name = "gamepads-repeat", isDaemon = true) {
                        try {
                            // The identity check ends this ticker once its stream is no longer the
                            // open one.
                            while (alive() && openStream === input) {
                                Thread.sleep(16)
                                // deliver() also bumps inputCount and emits actions, so both
                                // threads hold the navigator lock to keep those updates ordered.
                                synchronized(nav) { deliver(nav, live.get()) }
                            }
                        } catch (_: InterruptedException) {
                            // reader gone; state is reset by disconnected()
                        }
                    }
                    try {
                        while (alive()) {
                            var got = 0
                            // read() may return fewer bytes than asked; parsing a partial event
                            // would misalign every later one.
                            while (got < buf.size) {
                                val n = input.read(buf, got, buf.size - got)
                                // Leaving use closes the stream; the finally below resets state
                                // and the outer loop scans again.
                                if (n < 0) return@use // EOF → re-scan
                                got += n
                            }
                            val event = LinuxJoystick.parse(buf)
                            state = LinuxJoystick.apply(state, event)
                            // 0x80 (JS_EVENT_INIT) marks the initial-state replay on open.
                            if ((event.type and 0x80) == 0) {
                                // Init events are folded into state but not delivered, so buttons
                                // already held at open fire nothing until a real event arrives.
                                live.set(state)
                                synchronized(nav) { deliver(nav, state) }
                            }
                        }
                    } finally {
                        // The ticker must not outlive this stream, or it would keep redelivering a
                        // stale state.
                        ticker.interrupt()
                    }
                }
            } catch (e: IOException) {
                // After stop() the close is expected, so only a live reader logs it.
                if (alive()) log.info("Gamepad {} closed: {}", device, e.message)
            } finally {
                // close() also lands here from stop(); a stale worker must not
                // clobber state the new generation already set.
                if (alive()) {
                    openStream = null
                    disconnected()
                }
            }
            // Short pause before rescanning, so a node that keeps failing is not reopened in a
            // tight loop.
            if (alive()) Thread.sleep(500)
        }
    }
}

val AppServices.gamepads: Gamepads
    get() = feature(Gamepads::class) { Gamepads() }
