/*
 * Only keeps the level; num is ignored, though on Nokia phones it picks which light to set.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's backlight control, which only a handset has. It drives no light:
 * it keeps the last level it was given, so the game's calls run on any host.
 */
public class DeviceControl {

    private static int level;

    public static void setLights(int num, int level) {
        DeviceControl.level = level;
    }
}
