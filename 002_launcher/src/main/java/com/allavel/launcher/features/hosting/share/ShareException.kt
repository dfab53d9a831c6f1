package com.allavel.launcher.features.hosting.share

/** Trägt den anzuzeigenden Fehler weiter nach oben. */
class ShareException(val error: ShareError) : Exception(error.text.toString())
