package com.lorvirio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers. */
class FileUtils {
    private FileUtils() {}

    /**
     * Copies source to destination and returns when the copy is complete. Returns false when the
     * source is missing, the destination exists and overwrite is false, or the copy fails.
     */
    static boolean copyFile(File source, File destination, boolean overwrite) {
        if (source == null || !source.isFile()) return false;
        if (destination.exists() && !overwrite) return false;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
