package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Environment variables asking Linux hybrid-graphics systems to render the
 * game on the discrete GPU.
 */
object LinuxGpu {
    /**
     * @param nvidia whether the active NVIDIA driver is loaded; the NVIDIA
     *   PRIME render-offload variables are only emitted in that case.
     */
    fun env(nvidia: Boolean): Map<String, String> = buildMap {
        // DRI_PRIME is always set; only Mesa drivers read it.
        put("DRI_PRIME", "1")
        if (nvidia) {
            // These two go together: offload requests the NVIDIA GPU, and the vendor name makes
            // GLX load NVIDIA's library for it.
            put("__NV_PRIME_RENDER_OFFLOAD", "1")
            put("__GLX_VENDOR_LIBRARY_NAME", "nvidia")
        }
    }

    /**
     * Detect whether an NVIDIA driver is active, from the kernel-side
     * `/proc/driver/nvidia/version` and the loaded module directory. The root
     * is a parameter so the detection is testable against a sandbox tree.
     */
    fun nvidiaDriverLoaded(root: Path = Paths.get("/")): Boolean =
        Files.exists(root.resolve("proc/driver/nvidia/version")) ||
            Files.isDirectory(root.resolve("sys/module/nvidia"))
}
