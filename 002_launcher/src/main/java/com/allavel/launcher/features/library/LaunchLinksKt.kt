@file:JvmName("LaunchLinksKt")

package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices

/** The [LaunchLinks] feature of these services; an instance id exists if [AppServices.instances] has it. */
val AppServices.launchLinks: LaunchLinks
    get() = feature(LaunchLinks::class) { LaunchLinks(exists = { instances.get(it) != null }) }
