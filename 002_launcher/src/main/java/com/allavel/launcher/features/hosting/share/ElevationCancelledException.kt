package com.allavel.launcher.features.hosting.share

import java.io.IOException

/**
 * The administrator prompt was cancelled. A distinct type rather than a plain [IOException] so
 * callers can tell it apart from other failures.
 */
class ElevationCancelledException : IOException("The administrator prompt was cancelled")
