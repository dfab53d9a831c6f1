/*
 * An IOException carrying a fixed message about an unencrypted console socket.
 */
package com.allavel.launcher.features.cloud.console

class InsecureConsoleUrlException :
    java.io.IOException("Console socket is not encrypted")
