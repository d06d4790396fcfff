/*
 * Mutable holder for one update's details; its string fields start empty rather than null.
 */
package com.c.launcher.update;

public class UpdateInfo {
    public int versionCode;
    public String versionName = "";
    public String url = "";
    public boolean mandatory;
    public int minSupportedCode;
    public String releaseNotes = "";
}
