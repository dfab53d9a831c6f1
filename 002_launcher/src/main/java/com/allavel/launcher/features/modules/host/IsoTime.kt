package com.allavel.launcher.features.modules.host

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** ISO-8601 UTC timestamps with millisecond precision. */
public object IsoTime {
    /**
     * The literal 'Z' is accurate only because the zone is fixed to UTC, and the shared formatter
     * is immutable and thread-safe.
     */
    private val FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    /** ISO-8601 UTC timestamp for [epochMillis]. */
    public fun format(epochMillis: Long): String {
        return FORMAT.format(Instant.ofEpochMilli(epochMillis))
    }
}
