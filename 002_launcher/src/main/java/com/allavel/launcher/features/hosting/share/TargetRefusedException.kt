package com.allavel.launcher.features.hosting.share

import java.io.IOException

/**
 * Thrown when a target is refused. Keeps the [TargetPolicy.Result.Refused] so callers can say why
 * the host was not allowed.
 */
class TargetRefusedException(val refusal: TargetPolicy.Result.Refused) :
    IOException("${refusal.host} is not on this computer or the local network (${refusal.reason})")
