/*
 * Copies a file bundled in the app's assets into a directory on the device. It builds the asset
 * path, makes sure the target directory exists, then streams the asset in 8 KB chunks. It reports
 * success only after the last chunk is written and flushed, and both streams are closed on every
 * path.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import com.melbebex.www.jcprintersdk.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies the asset {@code assetDir/fileName} to {@code destDir/fileName}, creating destDir when
     * needed and replacing an older copy.
     *
     * @return true when the whole file was written
     */
    public static boolean copyAssetFile(Context context, String assetDir, String fileName, String destDir) {
        // A null or empty assetDir means the asset sits at the assets root: ("fonts", "a.ttf")
        // gives "fonts/a.ttf", and ("", "a.ttf") gives "a.ttf".
        String assetPath = (assetDir == null || assetDir.isEmpty()) ? fileName : assetDir + "/" + fileName;
        File dir = new File(destDir);
        // mkdirs also creates missing parent directories. The copy gives up only when the
        // directory is absent and cannot be made.
        if (!dir.exists() && !dir.mkdirs()) {
            SdkLog.error("FileUtil", "copyAssetFile", "cannot create " + destDir);
            return false;
        }
        File target = new File(dir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            // FileOutputStream truncates an existing target, so an older copy is replaced rather
            // than appended to.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // read returns the number of bytes actually filled, and only that many are written, so
            // a short last chunk adds no stray bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            SdkLog.error("FileUtil", "copyAssetFile", "copy " + assetPath + " failed: " + e.getMessage());
            return false;
        } finally {
            // Both streams are closed here, even after an exception. Each may still be null when
            // open or the FileOutputStream constructor failed.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Errors on close are ignored, so a failed close cannot change the result the copy returns.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing left to do with a stream that will not close.
            }
        }
    }
}
