/*
 * Builds the text of a Windows batch script and a POSIX shell script that start a server pack's
 * Java process from the script's own folder. Both scripts use args, which picks an @argument file
 * when one is set and otherwise falls back to -jar.
 */
package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.features.hosting.local.LaunchTarget

/** The OS-native start scripts for a local server pack. */
object StartScripts {

    private fun args(launch: LaunchTarget): String =
        if (launch.argsFile != null) "@${launch.argsFile}" else "-jar ${launch.jar}"

    fun windows(launch: LaunchTarget, memoryMb: Int, javaMajor: Int): String = buildString {
        append("@echo off\r\n")
        append("REM Needs Java $javaMajor. Accept the Minecraft EULA (https://aka.ms/MinecraftEULA) in eula.txt before the first start.\r\n")
        append("cd /d \"%~dp0\"\r\n")
        // The initial heap is capped at 1024 MB: memoryMb 4096 gives -Xms1024M -Xmx4096M, while
        // 512 gives 512 for both. Forward slashes in the launch path become backslashes for cmd.
        append("java -Xms${minOf(1024, memoryMb)}M -Xmx${memoryMb}M ${args(launch).replace('/', '\\')} nogui\r\n")
        append("pause\r\n")
    }

    fun unix(launch: LaunchTarget, memoryMb: Int, javaMajor: Int): String = buildString {
        append("#!/usr/bin/env sh\n")
        append("# Needs Java $javaMajor. Accept the Minecraft EULA (https://aka.ms/MinecraftEULA) in eula.txt before the first start.\n")
        append("cd \"\$(dirname \"\$0\")\" || exit 1\n")
        // exec replaces the shell with java, so no shell process stays behind.
        append("exec java -Xms${minOf(1024, memoryMb)}M -Xmx${memoryMb}M ${args(launch)} nogui\n")
    }
}
