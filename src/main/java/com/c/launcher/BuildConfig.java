/*
 * Build constants that the Android build tools would generate; this build writes them by hand.
 */
package com.c.launcher;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {}
}
