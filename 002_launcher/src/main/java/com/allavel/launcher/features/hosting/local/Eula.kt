/*
 * Checks and records server EULA acceptance in eula.txt inside a server directory. isAccepted
 * scans its lines for an eula=true setting, and accept overwrites the file with that setting and a
 * timestamp comment, but only after the user has agreed.
 */
package com.allavel.launcher.features.hosting.local

import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText

object Eula {

    const val URL = "https://aka.ms/MinecraftEULA"

    fun isAccepted(serverDir: Path): Boolean {
        val eula = serverDir.resolve("eula.txt")
        if (!eula.exists()) return false
        // Spaces and case are ignored, so "EULA = True" counts as accepted, while any other line
        // is skipped.
        return eula.readLines().any { line ->
            line.trim().replace(" ", "").equals("eula=true", ignoreCase = true)
        }
    }

    fun accept(serverDir: Path, acceptedByUser: Boolean) {
        // Refusal throws before any directory or file is created.
        if (!acceptedByUser) throw EulaNotAcceptedException()
        serverDir.createDirectories()
        serverDir.resolve("eula.txt").writeText(
            """
            |#By changing the setting below to TRUE you are indicating your agreement to our EULA ($URL).
            |#Accepted in Allavel Launcher on ${ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)}
            |eula=true
            |""".trimMargin()
        )
    }
}
