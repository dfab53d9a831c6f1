/*
 * Each setter stores its rectangle and at once republishes a fresh CaptionGeometry to the chrome,
 * so the chrome's geometry follows every assignment, with parts not yet set left empty.
 */
package com.allavel.launcher.ui.window

/** Collects the bar's parts as they are laid out, and publishes the geometry. */
class BarParts(private val chrome: WindowChrome) {

    var caption: PxRect = PxRect.EMPTY
        set(value) {
            field = value; publish()
        }
    var minimize: PxRect = PxRect.EMPTY
        set(value) {
            field = value; publish()
        }
    var maximize: PxRect = PxRect.EMPTY
        set(value) {
            field = value; publish()
        }
    var close: PxRect = PxRect.EMPTY
        set(value) {
            field = value; publish()
        }

    private fun publish() {
        // Maximize gets its own slot, apart from the list, which holds minimize then close.
        chrome.geometry = CaptionGeometry(caption, maximize, listOf(minimize, close))
    }
}
