/*
 * Lists the config keys that PropertyReader looks up by each constant's name.
 */
package com.elnotor.cs.alps.tamis.util;

public enum PropertyList {
    APK_DIRECTORY,
    ANDROID_PLATFORMS,
    SOURCES_AND_SINKS
}
