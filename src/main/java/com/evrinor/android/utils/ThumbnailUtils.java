/*
 * Finds a bitmap to show for a file: a cached thumbnail first, then a video preview, then an image
 * preview, or null when none yields one. A separate method gives an extension-based icon. The
 * nested disk cache stores each thumbnail as a PNG in one directory. It names each entry after the
 * File's hash code, so writes and lookups for the same File use the same path.
 */
package com.evrinor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrinor.android.session.BackblazeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailUtils {

    private static final String TAG = ThumbnailUtils.class.getSimpleName();

    /**
     * Stops at the first source that returns non-null. This method itself never calls
     * putThumbnailForFile.
     */
    public static Bitmap getIconOrPreview(ThumbnailCache cache, File fromFile) {
        Bitmap result = cache.getThumbnailForFile(fromFile);
        if (result != null) {
            return result;
        }

        result = FileIcons.cachePreviewForVideoFile(fromFile);
        if (result != null) {
            return result;
        }

        result = FileIcons.cachePreviewForImage(fromFile);
        if (result != null) {
            return result;
        }
        return null;
    }


    public static Bitmap getIcon(File fromFile) {
        return FileIcons.getIconForFileExtension(fromFile,
                BackblazeApplication.get().getApplicationContext());
    }


    public interface ThumbnailCache {
        void putThumbnailForFile(File file, Bitmap bitmap);

        Bitmap getThumbnailForFile(File file);

        void delete();
    }

    public static class ThumbnailDiskCache implements ThumbnailCache {

        private final File cacheDir;

        public ThumbnailDiskCache(File cacheDir) {
            this.cacheDir = cacheDir;
        }

        public void deleteCacheDir() {
            FileUtil.deleteDirectoryRecursively(cacheDir);
        }

        @Override
        public void putThumbnailForFile(File file, Bitmap bitmap) {
            writeTofile(file, bitmap);
        }

        private void writeTofile(File file, Bitmap bitmap) {
            // The entry name is the decimal form of file.hashCode(), so it depends only on that
            // hash. Any older entry with that name is removed before the new PNG is written.
            File finalPath = new File(cacheDir, Integer.toString(file.hashCode()));
            if (finalPath.exists()) {
                finalPath.delete();
            }

            try (FileOutputStream out = new FileOutputStream(finalPath)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();

            } catch (Exception e) {
                // Some exceptions carry no message, so the exception's own string is logged
                // instead.
                String msg = (e.getMessage() != null ? e.getMessage() : e.toString());
                Log.e(TAG, msg);
                LogUtils.getInstance().logException(TAG, e);
            }
        }

        @Override
        public Bitmap getThumbnailForFile(File file) {
            // Uses the same naming as writeTofile. A missing entry, a file that does not decode,
            // or an IOException all end in null.
            File cachedThumbnailFile = new File(cacheDir, Integer.toString(file.hashCode()));
            Bitmap bitmap = null;
            if (cachedThumbnailFile.exists()) {
                try {
                    FileInputStream stream = new FileInputStream(cachedThumbnailFile);
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (IOException e) {}
            }
            return bitmap;
        }

        @Override
        public void delete() {
            FileUtil.deleteDirectoryRecursively(cacheDir);
        }
    }

}
