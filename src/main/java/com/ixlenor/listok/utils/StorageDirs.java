/*
 * Two static folders with no default; they are null until something assigns them.
 */
package com.ixlenor.listok.utils;

import java.io.File;

/**
 * Folders for pictures, set by App.onCreate: cacheDir keeps downloaded item pictures under
 * <email>/<language>, dataDir keeps photos taken with the camera.
 */
public final class StorageDirs {
    public static File cacheDir;
    public static File dataDir;
}
