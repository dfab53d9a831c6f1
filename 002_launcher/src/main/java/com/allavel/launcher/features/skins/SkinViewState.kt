package com.allavel.launcher.features.skins

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The drag-driven, auto-rotating orbit camera of the 3D skin viewer. The caller ticks the state
 * every frame via [idleStep]; this class never runs a loop or a clock of its own.
 */
@Stable
class SkinViewState(private val initial: SkinCamera = SkinCamera()) {

    /** The camera the renderer reads each frame. */
    var camera: SkinCamera by mutableStateOf(initial)

    /** Seconds of idleness left before the auto-rotation starts again. */
    internal var pause: Float = 0f

    /** True while a drag is in flight — holds the spin on its current angle. */
    internal var dragging: Boolean by mutableStateOf(false)

    /** Frames the GL side has drawn. */
    internal var framesDrawn: Long = 0L

    /** Advance the idle auto-rotation by frame time [dt]; dragging freezes it. */
    internal fun idleStep(dt: Float) {
        // Branch order matters: a drag keeps refilling the pause, the pause then counts down, and
        // only then does the model spin. A dt of zero or less changes nothing.
        when {
            dragging -> pause = IDLE_PAUSE_S
            // The pause can end slightly below zero. That leftover time is dropped, and spinning
            // starts on the next tick.
            pause > 0f -> pause -= dt
            // At 20°/s and dt = 0.033, yaw advances 0.66°. Kotlin's % keeps the sign, so a yaw
            // dragged negative stays in (-360, 0].
            dt > 0f -> camera = camera.copy(yaw = (camera.yaw + IDLE_DEGREES_PER_S * dt) % 360f)
        }
    }

    /** Applies a drag: yaw is unbounded (full turn), pitch is clamped so you can't flip under. */
    fun rotate(dYaw: Float, dPitch: Float) {
        // Yaw is not wrapped here (350 + 30 = 380). It only wraps once the idle spin resumes.
        camera = camera.copy(
            yaw = camera.yaw + dYaw,
            pitch = (camera.pitch + dPitch).coerceIn(-35f, 35f),
        )
        touch()
    }

    /** Scales the zoom by [factor], clamped to 0.6–2.5. */
    fun zoomBy(factor: Float) {
        // For example, 2.3 × 1.15 = 2.645, which is held at 2.5.
        camera = camera.copy(zoom = (camera.zoom * factor).coerceIn(0.6f, 2.5f))
        touch()
    }

    /** Turns the model by half a turn. Pitch and zoom are kept — only the heading changes. */
    fun turnAround() = rotate(dYaw = 180f, dPitch = 0f)

    /** Back to the framing this viewer opened with. */
    fun reset() {
        // This restores the constructor's camera in full, including its yaw.
        camera = initial
        touch()
    }

    /** Any deliberate interaction pauses the idle spin — the user is driving. */
    private fun touch() {
        // Each interaction restarts a full 3 s pause. Pauses never add up.
        pause = IDLE_PAUSE_S
    }

    companion object {
        /** A touched model holds still this long before it resumes the spin on its own. */
        const val IDLE_PAUSE_S = 3f

        /** The resting spin speed, in degrees per second. */
        const val IDLE_DEGREES_PER_S = 20f

        /** Degrees per rotation step. */
        const val KEY_STEP = 15f

        /** Zoom factor per zoom step. */
        const val ZOOM_STEP = 1.15f

        /** Idle frame interval, in milliseconds. */
        const val IDLE_FRAME_MS = 33L
    }
}
