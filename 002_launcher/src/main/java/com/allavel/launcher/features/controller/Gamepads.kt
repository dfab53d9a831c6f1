package com.allavel.launcher.features.controller

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Reads a connected gamepad — **XInput or the WinMM joystick API on Windows**
 * and the **Linux joystick API** (/dev/input/js*) — and turns it into
 * [NavAction]s. A daemon thread with an `alive()` guard does the reading;
 * failure degrades to "no gamepad" (keyboard navigation keeps working).
 */
class Gamepads(
    private val os: OsFamily = Platform.current.os,
    private val winmm: () -> PadReader? = { if (os == OsFamily.WINDOWS) WinMmJoystick.load() else null },
    private val xinput: () -> PadReader? = { XInput.load() },
) {
    private val log = LoggerFactory.getLogger(Gamepads::class.java)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _device = MutableStateFlow<String?>(null)
    val device: StateFlow<String?> = _device.asStateFlow()

    /** Live controller state. */
    private val _pad = MutableStateFlow(PadState())
    val pad: StateFlow<PadState> = _pad.asStateFlow()

    /** The most recent navigation the pad produced; the sequence number makes
     *  two identical actions in a row still differ. */
    private val _lastInput = MutableStateFlow<PadInputEvent?>(null)
    val lastInput: StateFlow<PadInputEvent?> = _lastInput.asStateFlow()

    private var inputCount = 0L

    /** Id of the currently focused tile, or null. */
    val focusedTile = MutableStateFlow<String?>(null)

    /** Updated from the UI: whether the launcher window has focus. Polling and
     *  scanning slow down while it doesn't. */
    val windowFocused = MutableStateFlow(false)

    @Volatile
    private var lastIgnoredLog = 0L

    /** Logs an action that was dropped because the window lacks focus, at most
     *  once every 10 s unless [verbose] is on. */
    fun noteIgnoredWhileUnfocused(action: NavAction) {
        val now = System.currentTimeMillis()
        // The first call always logs, because lastIgnoredLog starts at 0.
        if (verbose || now - lastIgnoredLog > 10_000) {
            lastIgnoredLog = now
            log.info("Gamepad input {} ignored: the launcher window does not have focus", action)
        }
    }

    /** Debug logging of every pad state change and navigation action. Enabled
     *  with `-Denzonic.controller.debug=true`. */
    @Volatile
    var verbose = System.getProperty("allavel.controller.debug") == "true"

    @Volatile private var worker: Thread? = null
    @Volatile private var running = false
    /** Incremented on every start and stop: a superseded reader would otherwise
     *  keep running, and would then log, deliver navigation and clobber
     *  [_device]/[_connected] alongside the new session. */
    @Volatile private var generation = 0
    @Volatile private var openStream: java.io.InputStream? = null

    /** True on the two supported desktops; everywhere else the feature stays dormant. */
    val supported: Boolean get() = os == OsFamily.WINDOWS || os == OsFamily.LINUX

    @Synchronized
    fun start() {
        // A second start while a reader is running does nothing.
        if (running || !supported) return
        running = true
        // Once stop() or a later start() bumps generation, this reader's alive() turns false.
        val mine = ++generation
        worker = thread(isDaemon = true, name = "gamepads") {
            fun alive() = running && generation == mine
            try {
                if (os == OsFamily.WINDOWS) pollWindows(::alive) else readLinux(::alive)
            } catch (_: InterruptedException) {
            } catch (t: Throwable) {
                log.warn("Gamepad reader stopped: {}", t.toString())
            }
            // Only clear the shared state if this reader is still the current one:
            // a superseded reader finishing late would otherwise undo the new one.
            if (generation == mine) disconnected()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        ++generation
        // Closing the stream ends the Linux reader's blocking read, which the interrupt alone may
        // not reach.
        runCatching { openStream?.close() }
        worker?.interrupt()
        worker = null
        // The state is cleared here because the old worker skips its own disconnected() once
        // generation has moved on.
        disconnected()
    }

    private fun pollWindows(alive: () -> Boolean) {
        val readers = listOfNotNull(
            runCatching { xinput() }.onFailure {
                log.warn("XInput failed to load: {}", it.toString())
            }.getOrNull(),
            runCatching { winmm() }.onFailure {
                log.warn("WinMM joystick API failed to load: {}", it.toString())
            }.getOrNull(),
        )
        if (readers.isEmpty()) {
            log.info("No gamepad API available (XInput, WinMM); controller mode uses the keyboard")
            return
        }
        log.info(
            "Gamepad reader started: {}",
            readers.joinToString(", ") { "${it.javaClass.simpleName} slots ${it.slots.first}-${it.slots.last}" },
        )
        val nav = GamepadNavigator()
        var reader: PadReader? = null
        var slot = -1
        var reportedNone = false
        while (alive()) {
            if (reader == null) {
                var found: Pair<PadReader, Int>? = null
                for (r in readers) {
                    // XInput is tried before WinMM, and the first slot that returns a state is
                    // used.
                    val s = r.scanSlots().firstOrNull { r.read(it) != null }
                    if (s != null) {
                        found = r to s
                        break
                    }
                }
                // A scan can take a while, so stop() may have happened during it.
                if (!alive()) return
                if (found == null) {
                    if (!reportedNone) {
                        log.info(
                            "No gamepad found (XInput slots 0-3 empty, no Windows game controller); " +
                                "looking again every 1.5 s while the launcher has focus",
                        )
                        reportedNone = true
                    }
                    // This is set on every failed scan, not only the first.
                    _connected.value = false
                    waitBeforeNextScan(alive)
                    continue
                }
                reader = found.first
                slot = found.second
                reportedNone = false
                // The new pad starts with no held direction. Buttons already down on its first
                // read count as fresh presses.
                nav.reset()
                connectedTo(reader.describe(slot))
            }
            val s = reader.read(slot)
            if (s == null) {
                // This is logged before disconnected() clears the name.
                log.info("Gamepad disconnected: {}", _device.value)
                disconnected()
                reader = null
                slot = -1
                continue
            }
            deliver(nav, s)
            // Poll quicker while the window has focus, back off otherwise.
            Thread.sleep(if (windowFocused.value) 16 else 100)
        }
    }

    /** Waits at least 1.5 s, and for as long as the window has no focus. */
    private fun waitBeforeNextScan(alive: () -> Boolean) {
        var waited = 0L
        // With focus this takes six 250 ms steps (1.5 s). Without focus it keeps waiting until
        // focus returns or the reader stops.
        while (alive() && (waited < 1500 || !windowFocused.value)) {
            Thread.sleep(250)
            waited += 250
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

    /** Publishes the live state on every change and feeds it through the
     * navigator on every call (the repeat timer needs the steady ticks even when
     * nothing changed). [verbose] logs the whole path — state and action. */
    private fun deliver(nav: GamepadNavigator, s: PadState) {
        // The value is published only when it differs from the last one published.
        if (s != _pad.value) {
            if (verbose) log.info(
                "Pad state: buttons=0x{} ({}) lx={} ly={}",
                Integer.toHexString(s.buttons), PadLabels.buttons(s).joinToString(" "), s.lx, s.ly,
            )
            _pad.value = s
        }
        // The navigator is called on every tick, even with an unchanged state, so held directions
        // can repeat.
        for (action in nav.update(s, System.currentTimeMillis())) {
            inputCount++
            _lastInput.value = PadInputEvent(action, inputCount, System.currentTimeMillis())
            if (verbose) log.info("Pad action: {} (#{})", action, inputCount)
            // This never suspends the reader thread. If 16 actions are already buffered for a slow
            // collector, tryEmit returns false and the action is lost.
            _actions.tryEmit(action)
        }
    }

    private val _actions = kotlinx.coroutines.flow.MutableSharedFlow<NavAction>(
        extraBufferCapacity = 16,
    )
    val actions: kotlinx.coroutines.flow.SharedFlow<NavAction> = _actions.asSharedFlow()

    /** Linux: raw joystick API on /dev/input/js0 to js3. */
    private fun readLinux(alive: () -> Boolean) {
        val nav = GamepadNavigator()
        val buf = ByteArray(8)
        while (alive()) {
            // The first readable device of js0 to js3 is used.
            val dev = (0..3).map { java.nio.file.Path.of("/dev/input/js$it") }
                .firstOrNull { java.nio.file.Files.isReadable(it) }
            if (dev == null) {
                _connected.value = false
                Thread.sleep(1500)
                continue
            }
            try {
                java.nio.file.Files.newInputStream(dev).use { input ->
                    openStream = input
                    connectedTo("Linux joystick $dev")
                    // The repeat ticker runs off the read loop: read() blocks
                    // while the pad is quiet, and the repeat has to fire while
                    // a direction is being held.
                    synchronized(nav) { nav.reset() }
                    var state = PadState()
                    // This holds the last non-init state for the repeat ticker.
                    val shared = AtomicReference(PadState())
                    val ticker = thread(isDaemon = true, name = "gamepads-repeat") {
                        try {
                            // The ticker ends once this stream is no longer the open one.
                            while (alive() && openStream === input) {
                                Thread.sleep(16)
                                // The lock is needed because the read loop calls deliver() on the
                                // same navigator and counter.
                                synchronized(nav) { deliver(nav, shared.get()) }
                            }
                        } catch (_: InterruptedException) {
                        }
                    }
                    try {
                        while (alive()) {
                            var read = 0
                            // Each joystick event is 8 bytes and read() may return fewer, so the
                            // loop reads until the buffer is full.
                            while (read < buf.size) {
                                val n = input.read(buf, read, buf.size - read)
                                // End of stream leaves the use block, which closes the device; the
                                // outer loop then looks for a device again.
                                if (n < 0) return@use
                                read += n
                            }
                            val e = LinuxJoystick.parse(buf)
                            state = LinuxJoystick.apply(state, e)
                            // Init events (type bit 0x80) only restate the pad's
                            // initial state and are not delivered.
                            if ((e.type and 0x80) == 0) {
                                shared.set(state)
                                synchronized(nav) { deliver(nav, state) }
                            }
                        }
                    } finally {
                        // The ticker must not outlive this stream.
                        ticker.interrupt()
                    }
                }
            } catch (t: java.io.IOException) {
                if (alive()) log.info("Gamepad {} closed: {}", dev, t.message)
            } finally {
                // After stop(), the shared state belongs to stop() or to a newer session, so it is
                // left alone.
                if (alive()) {
                    openStream = null
                    disconnected()
                }
            }
            // This pause keeps a device that keeps failing from being reopened in a tight loop.
            if (alive()) Thread.sleep(500)
        }
    }
}

val AppServices.gamepads: Gamepads
    get() = feature(Gamepads::class) { Gamepads() }
