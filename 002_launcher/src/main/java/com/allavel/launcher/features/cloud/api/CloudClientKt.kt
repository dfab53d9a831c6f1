@file:JvmName("CloudClientKt")

package com.allavel.launcher.features.cloud.api

/** Builds an [ApiPath] from path segments. */
fun apiPath(vararg segments: String): ApiPath = ApiPath(segments.toList())
