@file:JvmName("JavaManagerKt")

package com.allavel.launcher.features.java

import com.allavel.launcher.core.AppServices

/** The Java manager of these services. */
internal val AppServices.javaManager: JavaManager
    get() = feature(JavaManager::class) { JavaManager(this) }
