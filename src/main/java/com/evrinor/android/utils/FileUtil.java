/*
 * Builds local download locations under the BACKBLAZE_ROOT folder, in the public Downloads
 * directory or as a relative path for the "Scoped" variants. B1 items go under "B1/<hguid>/<remote
 * parent path>", and B2 items go under "B2/<parent path>" with a timestamp in the file name. Each
 * resolved location passes through requireInside before any folder is created for it. The
 * remaining helpers unzip archives, guess MIME types, encode and decode "(n)" version suffixes and
 * timestamp suffixes, and list downloaded files, either by walking a folder or, on Android Q and
 * later, by querying the MediaStore downloads collection.
 */
package com.evrinor.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evrinor.android.model.DisplayableFile;
import com.evrinor.android.model.DisplayableFileVersion;
import com.evrinor.android.model.Host;
import com.evrinor.android.model.ParcelableB2FileVersion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    /**
     * Log tag, used when a recursive delete cannot remove something.
     */
    private static final String TAG = FileUtil.class.getSimpleName();
    /**
     * Ends with a separator, but File drops trailing separators, so it works both as a child name
     * and as a relative path in the scoped variants.
     */
    private static final String BACKBLAZE_ROOT = "Backblaze" + File.separator;
    /**
     * Parsed into the collection URI that the scoped listing queries.
     */
    private static final String uriDownloadString = "content://media/external/downloads/";

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as not writable here; only MEDIA_MOUNTED returns true.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static long getAvailableDownloadBytes() {
        // localStorageCanAccommodateFile compares requested sizes against this usable-space
        // figure.
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getUsableSpace();
    }

    /* The folder on the local device where downloaded material will go.
     */
    public static File getBackblazeDownloadFolder(String appName) {
        File ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKBLAZE_ROOT);
        // mkdirs returns false both when the folder already exists and when creation fails; the
        // result is ignored and the File is returned either way.
        ret.mkdirs();

        return ret;
    }

    public static File getBackblazeDownloadFolderScoped(String appName) {
        // Relative path, so java.io.File resolves it against the process working directory, not
        // against Downloads.
        File ret = new File(BACKBLAZE_ROOT);
        ret.mkdirs();

        return ret;
    }


    // downloads are organized by host -- download only to the folder of the current host
    public static File getB1DownloadDestinationFolder(String path, Host host, String appName) {
        // Example: path "C:\Users\a\doc.txt", a win32 host and hguid H become "C/Users/a/doc.txt",
        // then the folder Downloads/BACKBLAZE_ROOT/B1/H/C/Users/a.
        File ret = getBackblazeDownloadFolder(appName);

        // Removing ":" turns a drive letter such as "C:" into an ordinary folder name "C".
        path = path.replace(":", "");
        // Throws IllegalStateException when the host OS is neither mac nor win32, so nothing is
        // created for such hosts.
        path = normalizePath(path, host);
        // drop the file name, keeping its parent folders
        String pathModified = path;
        if (path.lastIndexOf(File.separator) > -1) {
            pathModified = pathModified.substring(0, pathModified.lastIndexOf(File.separator));
        }

        // put items on Downloads root, in HGUID folders
        String dest = "B1" + File.separator + host.getHguid() + File.separator + pathModified;
        File b1Root = new File(ret, "B1");
        // A path like "../../x/f" yields "B1/H/../../x", which canonicalizes outside the B1 root,
        // so requireInside throws before mkdirs can create anything.
        ret = requireInside(b1Root, new File(ret, dest));
        ret.mkdirs();

        return ret;
    }

    // downloads are organized by host -- download only to the folder of the current host
    public static File getB1DownloadDestinationFolderScoped(String path, Host host, String appName) {
        // Same steps as getB1DownloadDestinationFolder, but rooted at the relative BACKBLAZE_ROOT,
        // whose own folder is not created first.
        File ret = new File(BACKBLAZE_ROOT);

        path = path.replace(":", "");
        path = normalizePath(path, host);
        // drop the file name, keeping its parent folders
        String pathModified = path;
        if (path.lastIndexOf(File.separator) > -1) {
            pathModified = pathModified.substring(0, pathModified.lastIndexOf(File.separator));
        }

        // put items on Downloads root, in HGUID folders
        String dest = "B1" + File.separator + host.getHguid() + File.separator + pathModified;
        File b1Root = new File(ret, "B1");
        // Canonicalization resolves these relative paths against the working directory, so both
        // base and target share that prefix.
        ret = requireInside(b1Root, new File(ret, dest));
        ret.mkdirs();

        return ret;
    }

    // downloads are organized by host -- download only to the folder of the current host
    public static File getB1DownloadDestinationFile(String path, Host host, String appName) {
        // The colon is stripped here as well, so the folder and the file name come from the same
        // cleaned path.
        path = path.replace(":", "");
        File ret = getB1DownloadDestinationFolder(path, host, appName);
        String filename = getB1DownloadDestinationFilename(path, host);
        // Guards against a file name that is itself "..": "a/.." gives folder B1/H/a and name
        // "..", which resolves to B1/H, outside the folder, and throws.
        ret = requireInside(ret, new File(ret, filename));

        return ret;
    }

    // downloads are organized by host -- download only to the folder of the current host
    public static File getB1DownloadDestinationFileScoped(String path, Host host, String appName) {
        path = path.replace(":", "");
        File ret = getB1DownloadDestinationFolderScoped(path, host, appName);
        String filename = getB1DownloadDestinationFilename(path, host);
        ret = requireInside(ret, new File(ret, filename));

        return ret;
    }


    /**
     * Example: path "bucket/dir/f.txt" gives B2/bucket/dir/ plus the timestamped name from
     * getB2FileName.
     */
    public static File getB2DownloadDestinationFile(DisplayableFile file, String appName) {
        File ret = getB2RootDownloadDestinationFolder(appName);
        File b2Root = ret;
        String path = file.getPath();

        // File(parent, "/child") still places the child under the parent; when the path has no
        // "/", getParentFolder returns "/" and this stays the B2 root.
        ret = requireInside(b2Root, new File(ret, File.separator + getParentFolder(path)));
        ret.mkdirs();

        // getB2FileName usually starts with "/", and java.io.File collapses the doubled separator.
        ret = requireInside(b2Root, new File(ret, File.separator + getB2FileName(file)));
        return ret;
    }

    public static File getB2DownloadDestinationFileScoped(DisplayableFile file, String appName) {
        String prepend = BACKBLAZE_ROOT;
        // With a path such as "/bucket/f.txt" this becomes "BACKBLAZE_ROOT B2/bucket/f.txt", and
        // both files below are then made absolute from the filesystem root.
        String path = prepend + "B2" + file.getPath();
        File b2Root = new File(File.separator + prepend);
        // Unlike the non-scoped variant, no folder is created here.
        File ret = requireInside(b2Root, new File(File.separator + getParentFolder(path)));
        ret = requireInside(b2Root, new File(ret, File.separator + getB2FileName(file)));
        return ret;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The separator
     * appended to basePath stops "/x/B1other" from passing as inside "/x/B1". An IOException is
     * rethrown as IllegalArgumentException, so callers handle a single unchecked type. The target
     * is returned as given, not in canonical form.
     */
    private static File requireInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("path outside download folder: " + target.getPath());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve download path: " + target.getPath(), e);
        }
        return target;
    }

    /* append the files to the Download folder
     */
    public static File getB2RootDownloadDestinationFolder(String appName) {
        File ret = getBackblazeDownloadFolder(appName);
        // Every B2 download shares this root; requireInside in getB2DownloadDestinationFile uses
        // it as its base.
        ret = new File(ret, "B2");
        ret.mkdirs();
        return ret;
    }

    public static File getB2RootDownloadDestinationFolderScoped(String appName) {
        File ret = getBackblazeDownloadFolderScoped(appName);
        ret = new File(ret, "B2");
        ret.mkdirs();
        return ret;
    }

    public static File getB1RootDownloadDestinationFolder(String appName) {
        File ret = getBackblazeDownloadFolder(appName);
        ret = new File(ret, "B1");
        ret.mkdirs();
        return ret;
    }

    public static String getB1DownloadDestinationFilename(String path, Host host) {
        path = normalizePath(path, host);
        // Example: "C/Users/a/doc.txt" gives "/doc.txt", and the check below strips the leading
        // separator, leaving "doc.txt".
        String filename = path.substring(path.lastIndexOf(File.separator));

        if (filename.startsWith(File.separator)) {
            filename = filename.substring(1);
        }

        return filename;
    }

    public static String getParentFolder(final String path) {
        String parentPath = "/";
        // Examples: "bucket/dir/f" gives "bucket/dir", "f" gives "/", and "/f" gives the empty
        // string, because the separator sits at index 0.
        int indexOfLastSeparator = path.lastIndexOf(File.separator);

        if (indexOfLastSeparator >= 0) {
            parentPath = path.substring(0, indexOfLastSeparator);
        }
        return parentPath;
    }

    // add timestamp to any B2 file or version thereof
    public static String getB2FileName(DisplayableFile file) {
        String path = file.getPath();
        if (path.contains("/")) {
            // The kept leading "/" stays in the returned name.
            path = path.substring(path.lastIndexOf("/"));
        }

        if (file instanceof DisplayableFileVersion) {
            // For a single version, the display name is used as the timestamp text.
            return createFileNameWithTimeStamp(path, file.getDisplayName());
        } else {
            // Otherwise the first entry of getVersions supplies the timestamp; an empty list makes
            // get(0) throw IndexOutOfBoundsException.
            return createFileNameWithTimeStamp(path, ((ParcelableB2FileVersion) file.getVersions().get(0)).getUploadFormattedTimestamp());
        }
    }

    private static final String normalizePath(String path, Host host) {
        String separator = FileUtil.getFileSeparator(host);
        if (separator == null) {
            // The message shows "null" when the host reports no OS.
            throw new IllegalStateException("unknown os: " + ((host.getHostOS() != null) ? host.getHostOS() : "null"));
        } else if (separator.equals("\\")) {
            // convert Windows backslashes to forward slashes
            return path.replaceAll("\\\\", "/");
        }

        return path;
    }

    /*
        Unzip a file

        @param destination folder where the zip file content will go
        @returns a list of the zip entry names
     */
    public static List<String> unpackZipFile(File f, final String destination) throws IOException {

        InputStream is = null;
        ZipInputStream zis = null;
        // Names are collected in archive order, directory entries included.
        List<String> entries = new ArrayList<String>();
        try {
            String zipname;
            is = new FileInputStream(f);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // One 16 KB buffer is reused for every entry.
            byte[] buffer = new byte[16384];
            String destinationPath = new File(destination).getCanonicalPath();

            while ((ze = zis.getNextEntry()) != null) {
                zipname = ze.getName();

                // refuse entries that would land outside the destination folder
                String entryPath = new File(destination, zipname).getCanonicalPath();
                if (!entryPath.equals(destinationPath) && !entryPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("zip entry outside destination: " + zipname);
                }

                // Records the name as stored in the archive, not the resolved path.
                entries.add(zipname);

                if (ze.isDirectory()) {
                    File oneZippedFile = new File(destination, zipname);
                    // Directory entries only create folders; the next getNextEntry call closes the
                    // current entry itself.
                    oneZippedFile.mkdirs();
                } else {
                    File oneZippedFile = new File(destination, zipname);
                    // Needed for archives that list files without separate entries for their
                    // folders.
                    oneZippedFile.getParentFile().mkdirs();
                    // try-with-resources closes each output file even if reading the entry fails
                    // part way.
                    try (FileOutputStream fout = new FileOutputStream(oneZippedFile)) {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        for (int read = zis.read(buffer); read != -1; read = zis.read(buffer)) {
                            fout.write(buffer, 0, read);
                        }
                    }

                    zis.closeEntry();
                }
            }

            zis.close();

        } finally {
            // Closing these streams again after zis.close() above has no further effect.
            if (is != null) {
                is.close();
            }
            if (zis != null) {
                zis.close();
            }
        }

        return entries;

    }


    /*
        @param fullPath is the path of a file (on B1, presumably)
        @returns a drive letter, if the path is Windows. /Volumes/ value, if the path is
                 Mac, or a slash, if the path is *nix.
     */
    public static String getDriveFromPath(String fullPath) {
        if ((fullPath == null) || fullPath.isEmpty()) {
            // Null and empty input are returned unchanged rather than as "/".
            return fullPath;
        }

        // check for /Volumes -- if this shows up, assume it's Mac and go from there
        if (fullPath.startsWith("/Volumes/") && (fullPath.indexOf("/", 9) != -1)) {
            return fullPath.substring(9, fullPath.indexOf("/", 9));
        }

        // check for :, the path may not start with the drive letter
        if (fullPath.contains(":")) {
            // Everything up to and including the first colon: "C:\a" gives "C:".
            return fullPath.substring(0, fullPath.indexOf(":") + 1);
        } else {
            return "/";
        }
    }


    // gets the mime-type of the file. Uses the file name, not content.
    public static String getMimeTypeFromFileName(String filename) {
        String ret = "*/*";

        if ((filename == null) || (filename.length() == 0)) {
            return ret;
        }
        int lastSpot = filename.lastIndexOf('.');
        if (lastSpot > 0) {
            // Lowercased so "PHOTO.JPG" and "photo.jpg" map to the same type.
            String extension = filename.substring(lastSpot + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                ret = mimeType;
            }
        }

        return ret;
    }


    public static void deleteDirectoryRecursively(File zipFileDirectory) {
        if (zipFileDirectory.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory; listFiles
            // returns null for a non-directory or an I/O error, and that case is skipped.
            File[] childFiles = zipFileDirectory.listFiles();
            if (childFiles != null) {
                for (File childFile : childFiles) {
                    deleteDirectoryRecursively(childFile);
                }
            }
        }

        boolean succeeded = zipFileDirectory.delete();
        // Failures are only logged; a child that survives also makes the parent's delete fail and
        // log.
        if (!succeeded) {
            Log.e(TAG, "failed to delete download directory");
        }
    }


    /*
     * assumes file name is *.ext and returns ".ext"
     */
    public static String getFileExtension(String filename) {
        String ret = null;
        if (null != filename) {
            int lastPeriod = filename.lastIndexOf('.');
            // "a.b.txt" gives ".txt" and "name." gives "."; with no period the result stays null.
            if ((lastPeriod > -1) && (lastPeriod < filename.length())) {
                ret = filename.substring(lastPeriod);
            }
        }
        return ret;
    }

    /*
        return a string that represents a relative path; in other words this strips a local downloaded folder path
                from the full path modified with -<time>
    */
    public static String trimDownloadedFilePath(String path) {
        String ret = "";
        // Example: ".../Download/BACKBLAZE_ROOT B1/abc123/C/f.txt" becomes "/C/f.txt"; \w*
        // consumes the hguid folder only if it is made of word characters.
        if (path.contains("/B1/")) {
            ret = path.replaceFirst(".*Backblaze.*B1/\\w*/", File.separator);
            return ret.replaceAll("\\\\", "/");
        } else if (path.contains("/B2/")) {
            // For B2 only the part after "B2/" is kept; input matching neither branch yields "".
            ret = path.replaceFirst(".*Backblaze.*B2/", File.separator);
            return ret.replaceAll("\\\\", "/");
        }

        return ret;
    }


    public static String getFileSeparator(Host host) {
        // Matching is case-insensitive; any other OS, or none, leaves the separator null, which
        // normalizePath turns into an exception.
        String os = (host.getHostOS() == null) ? "" : host.getHostOS().toLowerCase();
        String separator = null;
        switch (os) {
            case "mac":
                separator = "/";
                break;

            case "win32":
                separator = "\\";
                break;
        }

        return separator;
    }

    public static void reportWriteExternalAccessNeeded(Context context) {
        Toast.makeText(context, "Cannot download without permitting write access", Toast.LENGTH_LONG).show();
    }

    public static void reportReadExternalAccessNeeded(Context context) {
        Toast.makeText(context, "Cannot upload without permitting read access", Toast.LENGTH_LONG).show();
    }

    public static boolean localStorageCanAccommodateFile(long byteCount) {
        // Strictly less than: a file exactly the size of the usable space is refused.
        return byteCount < FileUtil.getAvailableDownloadBytes();
    }

    /*
        Form a b2 file name that has (n) to indicate the version # of the file.
     */
    public static String makeB2VersionedFileName(String filename, int versionNumber) {
        // Example: ("report.pdf", 2) gives "report.pdf(2)", with the marker after the extension.
        return filename + "(" + versionNumber + ")";
    }

    public static String getFileNameWithoutVersionNumber(String filename) {
        // once files are versioned, they end with "(n)" -- find the "(" and make a substring
        if (filename.contains("(") && filename.endsWith(")")) {
            // Cuts at the last "(": "a(1)(2)" gives "a(1)", and "a(1)" gives "a".
            return filename.substring(0, filename.lastIndexOf("("));
        }

        return filename;
    }

    /*
        @param file is a name like "filename(2)"
        @returns the number in parentheses, or -1 if there is none or it is not a number
     */
    public static int getFileVersionNumber(String filename) {
        // Uses the last "(" and the last ")": "a(1)(2)" gives 2 and "a(x)" gives -1. If ")" comes
        // before "(", substring throws instead of returning -1.
        int ret = -1;

        int openParen = filename.lastIndexOf('(');
        int closeParen = filename.lastIndexOf(')');
        if ((openParen >= 0) && (closeParen >= 0)) {
            String number = filename.substring(openParen + 1, closeParen);

            try {
                // parseInt accepts a sign, so "a(-3)" gives -3 and "a( 3)" gives -1.
                ret = Integer.parseInt(number);
            } catch (NumberFormatException nfe) {
                // ignore
                ret = -1;
            }
        }

        return ret;
    }

    public static boolean isVersionedFile(String filename) {
        // Same test as getFileNameWithoutVersionNumber, so the two agree on which names carry a
        // version.
        return filename.endsWith(")") && filename.contains("(");
    }

    public static String createFileNameWithTimeStamp(String path, String datesString) {
        // keep the 'p.m.' or 'a.m.' data
        String postfix = "-" + datesString.replaceAll("\\/|\\:|\\ ", "-");

        int extLoc = path.lastIndexOf('.');

        if (extLoc < 0) {
            return path + postfix;
        } else {
            // The suffix goes before the last ".": "/photo.jpg" gives "/photo-a-b-c-d-e-PM.jpg".
            return path.substring(0, extLoc) + postfix + path.substring(extLoc);
        }
    }

    public static String extractTimeStampFromFileName(String filename) {
        // five number groups, all delimited with "-" and ending in AM or PM
        String timeStampPattern = "-\\d{1,4}-\\d{1,4}-\\d{1,4}-\\d{1,2}-\\d{1,2}-(AM|PM)$";
        Pattern r = Pattern.compile(timeStampPattern);
        Matcher m;

        // The extension is removed first because the pattern is anchored with $ at the end.
        int lastExtension = filename.lastIndexOf('.');

        if (lastExtension > 0) {
            filename = filename.substring(0, lastExtension);
        }

        m = r.matcher(filename);

        // Example: "photo-12-3-4-5-6-PM.jpg" gives "-12-3-4-5-6-PM", leading "-" included; with no
        // match the result is null.
        return m.find() ? m.group(0) : null;
    }


    public static String restoreTimeStamp(String timeStamp) {
        if (timeStamp.startsWith("-")) {
            timeStamp = timeStamp.substring(1);
        }

        // Example: "-12-3-4-5-6-PM" gives tokens [12, 3, 4, 5, 6, PM], rebuilt below as "12/3/4
        // 5:6 PM".
        String[] tokens = timeStamp.split("-");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            sb.append(tokens[i]);

            if (i < tokens.length - 1) {
                // Separator after each token: tokens 0 and 1 take "/", tokens 2 and 4 take a
                // space, token 3 takes ":", and the last token takes nothing.
                if (i < 2) {
                    sb.append('/');
                } else if (i == 2 || i == 4) {
                    sb.append(' ');
                } else if (i == 3) {
                    sb.append(':');
                }
            }
        }

        return sb.toString();
    }


    /**
     * Holds no state, so one instance can serve any number of listings.
     */
    public static final class FileListing {
        /*
         * return a sorted List of the files under this directory, recursively.
         */
        public List<File> getFileListing(File pathToBaseFolder) throws FileNotFoundException {
            // Validation runs before any walking, so a bad base folder fails fast.
            validateDirectory(pathToBaseFolder);
            List<File> contentsNoSort = getFileListingNoSort(pathToBaseFolder);

            List<File> contents = new ArrayList<>();
            for (File f : contentsNoSort) {
                if (f.isFile()) {
                    contents.add(f);
                }
            }
            // Only regular files remain, sorted by File's natural order, which compares pathnames
            // lexicographically.
            Collections.sort(contents);

            return contents;
        }

        private List<File> getFileListingNoSort(File aStartingDir) {
            List<File> result = new ArrayList<File>();
            // Null for an unreadable folder or a non-directory, which yields an empty list.
            File[] filesAndDirs = aStartingDir.listFiles();
            if (filesAndDirs == null) {
                return result;
            }
            List<File> filesDirs = Arrays.asList(filesAndDirs);
            for (File file : filesDirs) {
                result.add(file);
                // Anything that is not a regular file is descended into; for a non-directory,
                // listFiles returns null and adds nothing.
                if (!file.isFile()) {
                    List<File> deeperList = getFileListingNoSort(file);
                    result.addAll(deeperList);
                }
            }
            return result;
        }


        public List<File> getFileListingScoped(File pathToBaseFolder, Context context) throws FileNotFoundException {
            File parent = pathToBaseFolder.getParentFile();
            // Results come from the MediaStore query below, not from walking a folder.
            validateDirectoryScoped(pathToBaseFolder);
            return getFileListingNoSortScoped(parent, context);
        }

        private List<File> getFileListingNoSortScoped(File aStartingDir, Context context) {
            List<File> result = new ArrayList<File>();
            Uri downloadUri = Uri.parse(uriDownloadString);
            // Below Android Q the scoped listing is always empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(downloadUri, null, null, null, null);
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
                // column.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    // Catching per row lets one bad row, such as a null DATA value, skip only
                    // itself.
                    try {
                        String path = cursor.getString(dataColumn);
                        cursor.getString(nameColumn);
                        cursor.getInt(idColumn);
                        // Keeps only rows whose stored path lies under the Download/BACKBLAZE_ROOT
                        // folder.
                        if (path.contains("Download/Backblaze/")) {
                            Uri mediaUri = Uri.parse(path);
                            File file = new File(mediaUri.getPath());
                            // Rows whose file is missing on disk, or is not a regular file, are
                            // dropped.
                            if (file.isFile()) {
                                result.add(file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            return result;
        }

        // no checks are made for scoped storage
        private void validateDirectoryScoped(File pathToBaseFolder) throws FileNotFoundException {
        }

        private void validateDirectory(File pathToBaseFolder) throws FileNotFoundException {
            // Checks run in order; only a missing folder raises the checked FileNotFoundException,
            // and the others raise IllegalArgumentException.
            if (pathToBaseFolder == null) {
                throw new IllegalArgumentException("Directory should not be null.");
            }
            if (!pathToBaseFolder.exists()) {
                throw new FileNotFoundException("Directory does not exist: " + pathToBaseFolder);
            }
            if (!pathToBaseFolder.isDirectory()) {
                throw new IllegalArgumentException("Is not a directory: " + pathToBaseFolder);
            }
            if (!pathToBaseFolder.canRead()) {
                throw new IllegalArgumentException("Directory cannot be read: " + pathToBaseFolder);
            }
        }

    }
}
