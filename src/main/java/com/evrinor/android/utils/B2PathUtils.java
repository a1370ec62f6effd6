package com.evrinor.android.utils;

public class B2PathUtils {

    public static String TAG = B2PathUtils.class.getSimpleName();

    /**
     * Returns true if the path is not null and does not contain a '/'.
     *
     * @param path: The path to check.
     * @return: True if the path appears to be for a file.
     */
    public static boolean isFile(final String path) {
        return ((path != null) && (!path.contains("/")));

    }

    /**
     * Returns true if the path is not null and contains a '/'.
     *
     * @param path: The path to check.
     * @return: True if the path passes the check.
     */
    public static boolean isFolder(final String path) {
        return path != null && path.contains("/");
    }


    /**
     * @param path:       The path to split.
     * @param limitCount: Max number of results to generate.
     * @return: The segments.
     */
    public static String[] splitPath(final String path, final int limitCount) {
        // A null path throws NullPointerException. Only outer whitespace is trimmed, not leading
        // or trailing slashes.
        String cleaned = path.trim();
        // The limit caps the number of pieces: "a/b/c" with 2 gives ["a", "b/c"]. A limit of 0
        // drops trailing empty strings, and a negative limit keeps them.
        return cleaned.split("/", limitCount);
    }

    /**
     * The result keeps the dot and uses the last one: "a.tar.gz" gives ".gz", and a name with no
     * dot gives "".
     */
    public static String getFileExtension(String filename) {
        int lastDotIndex = filename.lastIndexOf(".");
        if (lastDotIndex > -1) {
            return filename.substring(lastDotIndex);
        }
        return "";

    }

}
