package com.allavel.launcher.features.friends

/** Bound reference to [MessageSound.play] on the given sound. */
internal class PlayMessageSound(private val sound: MessageSound) : () -> Unit {
    /**
     * Plays the sound on each call, so one instance works as a reusable callback.
     */
    override fun invoke() = sound.play()
}
