/*
 * Wraps AWT desktop, clipboard and process launching so the launcher can open folders, web pages
 * and mail, move text or images through the system clipboard, and read total physical memory.
 * Methods that open things first try one route and fall back to another: a native command per
 * OsFamily from Platform.current, or java.awt.Desktop. openUrl accepts only what webUrlOrNull
 * approves. The logger is the only shared state.
 */
package com.allavel.launcher.core.platform

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

import javax.imageio.ImageIO

import org.slf4j.LoggerFactory

/**
 * Thin wrappers over the AWT Desktop / clipboard APIs.
 */
object DesktopIntegration {

    private val log = LoggerFactory.getLogger(DesktopIntegration::class.java)

    /**
     * Opens [path] in the platform-native file manager (`explorer`, `open`, `xdg-open`); if that
     * cannot launch, the path is handed to [Desktop.open] as last resort.
     *
     * The folder is created if missing.
     */
    fun openFolder(path: Path) {
        // Created first so the file manager gets an existing target; a non-directory already at
        // the path makes this throw.
        Files.createDirectories(path)
        val os = Platform.current.os
        // Only a failure to start the process triggers the fallback; a started process's exit
        // status is not checked.
        val nativeFailure = runCatching {
            when (os) {
                OsFamily.WINDOWS -> ProcessBuilder("explorer.exe", path.toAbsolutePath().toString()).start()
                OsFamily.MACOS -> ProcessBuilder("open", path.toAbsolutePath().toString()).start()
                OsFamily.LINUX -> ProcessBuilder("xdg-open", path.toAbsolutePath().toString()).start()
            }
        }.exceptionOrNull()
        if (nativeFailure != null) {
            log.warn("Native file manager failed for {}, falling back to java.awt.Desktop", path, nativeFailure)
            // Exceptions from the fallback, such as when Desktop is unsupported, reach the caller.
            Desktop.getDesktop().open(path.toFile())
        }
    }

    /**
     * Returns [url] iff it is a well-formed absolute http(s) URL with a host, otherwise null.
     * Rejects javascript:, file:, data:, relative and host-less strings.
     */
    fun webUrlOrNull(url: String?): String? {
        // Null, empty or whitespace-only input gives null, and a returned URL has its surrounding
        // whitespace removed.
        val trimmed = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { java.net.URI(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        if (uri.host.isNullOrBlank()) return null
        return trimmed
    }

    /** Opens a web URL in the default browser. Only http(s) URLs are allowed — anything else throws. */
    fun openUrl(url: String) {
        val safe = requireNotNull(webUrlOrNull(url)) { "Refusing to open non-web URL: $url" }
        val uri = java.net.URI(safe)
        val d = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // The native command runs when Desktop is missing, BROWSE is unsupported or browse throws.
        val ok = d != null && d.isSupported(Desktop.Action.BROWSE) &&
            runCatching { d.browse(uri) }.isSuccess
        if (!ok) {
            when (Platform.current.os) {
                OsFamily.WINDOWS -> ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", safe).start()
                OsFamily.MACOS -> ProcessBuilder("open", safe).start()
                OsFamily.LINUX -> ProcessBuilder("xdg-open", safe).start()
            }
        }
    }

    /** Opens the default mail client with [address] prefilled, or copies it to the clipboard. */
    fun composeEmail(address: String) {
        val d = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (d != null && d.isSupported(Desktop.Action.MAIL)) {
            // The address goes into the URI unescaped, so characters a URI forbids, such as a
            // space, make the constructor throw.
            d.mail(java.net.URI("mailto:$address"))
        } else {
            copyToClipboard(address)
        }
    }

    fun copyToClipboard(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /** The current clipboard text, or a copied file's path for file selections. */
    fun readClipboardTextOrFile(): String? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        when {
            // Text is preferred over a file list, and only the list's first file is returned; any
            // clipboard exception yields null.
            clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) -> clipboard.getData(DataFlavor.stringFlavor) as? String
            clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                (clipboard.getData(DataFlavor.javaFileListFlavor) as? List<*>)?.firstOrNull()?.toString()
            }
            else -> null
        }
    }.getOrNull()

    /**
     * The default cap is 64 Mi pixels: 8192×8192 = 67,108,864 equals it and passes, since only
     * larger counts fail.
     */
    fun copyImageToClipboard(path: Path, maxPixels: Long = 64L * 1024L * 1024L) {
        val image = ImageIO.createImageInputStream(path.toFile()).use { input ->
            if (input == null) throw IOException("Cannot read $path")
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
                ?: throw IOException("Not an image: $path")
            try {
                reader.setInput(input)
                // Size comes from the header before any pixels are decoded; the Long product keeps
                // 50000×50000 from overflowing Int.
                if (reader.getWidth(0).toLong() * reader.getHeight(0) > maxPixels) {
                    throw IOException("Image is too large to copy: $path")
                }
                reader.read(0)
            } finally {
                // Runs even when the size check throws.
                reader.dispose()
            }
        }
        val transferable = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (flavor == DataFlavor.imageFlavor) return image
                throw UnsupportedFlavorException(flavor)
            }
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
    }

    fun totalMemoryMb(): Int {
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        // Without the com.sun bean, 8 GiB is assumed, returned as 8192 MB.
        val bytes = os?.totalMemorySize ?: (8L * 1024 * 1024 * 1024)
        return (bytes / (1024 * 1024)).toInt()
    }
}
