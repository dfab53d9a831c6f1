package com.allavel.launcher.ui.shell

/** Where a [Feature] sits in the navigation. [FOOTER] entries are ordered after
 *  [MAIN] entries. */
enum class NavPlacement { MAIN, FOOTER }
