package com.allavel.launcher.features.skins

/**
 * Orbit camera for the skin preview. Yaw spins the model (full 360°), pitch
 * tilts it, zoom scales it.
 */
data class SkinCamera(
    val yaw: Float = DEFAULT_YAW,
    val pitch: Float = DEFAULT_PITCH,
    val zoom: Float = 1f,
) {
    /** Clamp gestures into a usable range: any yaw, pitch within ±[MAX_PITCH]°, zoom within [[MIN_ZOOM], [MAX_ZOOM]]. */
    fun clamped(): SkinCamera = copy(
        // Yaw spins the model unbounded (full 360°): normalize to [0, 360).
        yaw = ((yaw % 360f) + 360f) % 360f,
        pitch = pitch.coerceIn(-MAX_PITCH, MAX_PITCH),
        zoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM),
    )

    /**
     * Example: clamped() maps yaw -30 to 330 and 725 to 5, pitch 50 to 35, zoom 3 to 2.5.
     */
    companion object {
        /** The default resting pose: a slight oblique (30°) with a light tilt. */
        const val DEFAULT_YAW = 30f
        const val DEFAULT_PITCH = 12f

        const val MAX_PITCH = 35f
        // Zoom bounds for clamped(); 1 is the unscaled default.
        const val MIN_ZOOM = 0.6f
        const val MAX_ZOOM = 2.5f
    }
}
