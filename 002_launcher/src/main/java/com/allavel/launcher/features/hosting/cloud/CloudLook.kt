package com.allavel.launcher.features.hosting.cloud

/** Visual state of a cloud server. */
enum class CloudLook { ONLINE, STARTING, STOPPING, OFFLINE, SLEEPING, QUEUED, INSTALLING, SUSPENDED }
