package com.allavel.launcher.features.modules.runtime

/**
 * Kastas när värden har avbrutit anropet.
 */
class InvocationCancelledError : Error("Invocation cancelled by the host")
