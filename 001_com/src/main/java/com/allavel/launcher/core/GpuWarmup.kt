package com.allavel.launcher.core

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.PointerByReference

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

/**
 * Creates a D3D12 device on a background thread at startup and holds it until the first frame
 * has been drawn.
 */
object GpuWarmup {

    /**
     * True on Windows unless `allavel.gpuWarmup` is "false", Skiko is set to a render API other
     * than Direct3D, or Skiko's GPU priority is set to something other than "auto".
     */
    fun applies(
        osName: String,
        property: (String) -> String?,
        env: (String) -> String?,
    ): Boolean {
        // The `os.name` value on Windows begins with "Windows"; any other OS skips the warmup.
        if (!osName.startsWith("Windows")) return false
        if (property("allavel.gpuWarmup")?.trim()?.lowercase() == "false") return false
        val api = (property("skiko.renderApi") ?: env("SKIKO_RENDER_API"))
            ?.trim()?.uppercase()
        // An unset or blank render API counts as Direct3D; any other named API turns the warmup
        // off.
        if (!api.isNullOrEmpty() && api != "DIRECT3D") return false
        val priority = (property("skiko.gpu.priority") ?: env("SKIKO_GPU_PRIORITY"))
            ?.trim()?.lowercase()
        return priority.isNullOrEmpty() || priority == "auto"
    }

    private const val JAVA2D_D3D: String = "sun.java2d.d3d"

    /** The value to set for `sun.java2d.d3d`: "false" when it is not set yet, otherwise null. */
    fun java2dD3d(property: (String) -> String?): String? =
        if (property(JAVA2D_D3D).isNullOrBlank()) "false" else null

    /**
     * Count of one, so extra `firstFrameDrawn` calls are harmless, and a frame reported before the
     * wait starts lets the wait return at once.
     */
    private val firstFrame = CountDownLatch(1)

    fun begin() {
        val osName = System.getProperty("os.name").orEmpty()
        if (!applies(osName, System::getProperty, System::getenv)) return
        // An explicit `sun.java2d.d3d` value is kept; "false" is written only when the property is
        // unset or blank.
        java2dD3d(System::getProperty)?.let { System.setProperty(JAVA2D_D3D, it) }
        thread(
            name = "startup-gpu",
            isDaemon = true,
        ) {
            // Any failure, including a missing d3d12 library, is swallowed so startup goes on
            // without the device.
            runCatching {
                StartupTrace.mark("gpu thread started")
                val out = PointerByReference()
                val create = NativeLibrary.getInstance("d3d12").getFunction("D3D12CreateDevice")
                StartupTrace.mark("gpu library loaded")
                // The null adapter asks for the default adapter; a negative HRESULT means creation
                // failed.
                val hr = create.invokeInt(
                    arrayOf(null, D3D_FEATURE_LEVEL_11_0, Guid.GUID.fromString(IID_D3D12_DEVICE), out),
                )
                val device = out.value
                StartupTrace.mark("gpu device ready")
                // Only a successful call with a non-null device holds a reference that must be
                // released.
                if (hr >= 0 && device != null) {
                    try {
                        // Bounded, so the device is released even if no first frame is ever reported.
                        firstFrame.await(20L, TimeUnit.SECONDS)
                    } finally {
                        // IUnknown::Release is the third entry of the device's vtable.
                        Function.getFunction(
                            device.getPointer(0).getPointer(2L * Native.POINTER_SIZE),
                        ).invokeInt(arrayOf(device))
                    }
                }
            }
        }
    }

    /** Called once the first frame has been drawn; the held device is released after that. */
    fun firstFrameDrawn() = firstFrame.countDown()

    private const val IID_D3D12_DEVICE = "{189819f1-1db6-4b57-be54-1821339b85f7}"

    private const val D3D_FEATURE_LEVEL_11_0 = 0xb000
}
