package com.elretor.zombie.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

    /**
     * Order matters: NFD is tried before NFC, and the first form that yields an existing path
     * wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {Normalizer.Form.NFD, Normalizer.Form.NFC};

    @Inject
    public FileUtils() {
    }

    /**
     * Deletes a file or directory.
     * If it's a directory all child files and directories will be deleted first.
     *
     * @param file The file/directory to start deleting from.
     * @param filter Optional. When set, only files that pass the filter will be deleted.
     * @return True if the file/directory was deleted, along with all contents.
     * @throws NullPointerException If {@param file} is null.
     * @throws SecurityException If the file can't be deleted.
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        // Null is rejected up front, before any filesystem call.
        if (file == null) {
            throw new NullPointerException();
        }

        boolean result = true;

        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read. That case is treated as
            // empty, and only the directory's own delete is tried.
            File[] contents = file.listFiles();

            if (contents != null) {
                // Delete all contents
                for (File fileContent : contents) {
                    // Need to delete all children else we cannot delete the root.
                    // We need to do it before testing if result is still true because there's a case
                    // where result is valid for it to be false at this point.
                    boolean subResult = recursiveDelete(fileContent, filter);
                    // Every child is visited even after a failure, so as much as possible is
                    // removed.
                    result = result && subResult;
                }
            }
        }

        // A child the filter rejects still counts as success, but it stays on disk. Deleting its
        // parent directory then fails, and false is returned.
        if (result && (filter == null || filter.accept(file))) {
            // Delete the file/directory
            result = file.delete();
        }

        return result;
    }

    public File createTempFile(String prefix, String suffix, File dir) throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }

    public File createFile(String pathname) {
        return new File(pathname);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    public File appendPathToFile(File file, String pathname) {
        // Joins with the platform separator on the absolute path, e.g. "/data" + "a/b" gives
        // "/data/a/b".
        return createFile(file.getAbsolutePath() + File.separatorChar + pathname);
    }

    public StatFs createStatFs(String path) {
        //noinspection deprecation
        return new StatFs(path);
    }

    public boolean pathExists(String path) {
        return new File(path).exists();
    }

    /**
     * Attempts to normalize a file path as per known normalization forms.
     * This seems to be necessary since Android will sometimes save files with normalization
     * that it can't unsave.
     * @param path the file path to normalize
     * @return A normalized file path, if possible, or the original if it was already nroamlized or
     *         normalization didn't work
     */
    public String normalizeUnicodeInFilePath(String path) {
        // Normalization is tried only when the path as given does not exist. An existing path is
        // returned untouched.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!java.text.Normalizer.isNormalized(path, form)) {
                    // Try converting to this alternate form
                    String convertedPath = java.text.Normalizer.normalize(path, form);

                    if (pathExists(convertedPath)) {
                        path = convertedPath;
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * These are resolved when the class loads, so MainApplication must be able to read resources
     * before FileUtils is first used. Only five units exist, so sizes must stay below 1024^5 bytes
     * for the index below to stay in range.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.bytes_unit_short),
            MainApplication.getResourceString(R.string.kilobytes_unit_short),
            MainApplication.getResourceString(R.string.megabytes_unit_short),
            MainApplication.getResourceString(R.string.gigabytes_unit_short),
            MainApplication.getResourceString(R.string.terabytes_unit_short)
    };

    /**
     * Converts the passed size to a human-readable String.
     * This was built on the fact that we seem to only be using the largest unit, so units of TB
     * will be used if it will fit.
     * Ex: 3000000
     * The resulting pair should have 2.9 and MB.
     *
     * @param size The size, in bytes, to convert.
     * @return A human-readable size.
     */
    public Pair<String, String> getReadableFileSize(long size) {
        Pair<String, String> result;

        // Zero and negative sizes both give ("0", "") rather than null.
        if(size <= 0) {
            // Return a pair with a zero size instead of requiring null checks
            result = new Pair<String, String>("0", "");
        } else {
            // Determine what unit the number should be converted into
            int unitIndex = (int) (Math.log10(size) / Math.log10(1024));

            // Build a String for the resulting size
            DecimalFormat fileSizeFormatter = new DecimalFormat("#,##0.#");
            // Example: 3000000 gives unitIndex 2 (log10 3000000 / log10 1024 is about 2.15), and
            // 3000000 / 1048576 is about 2.86, formatted as "2.9". Likewise 1000 bytes gives index
            // 0 and "1,000".
            String formattedSize = fileSizeFormatter.format(size / Math.pow(1024, unitIndex));

            result = new Pair<String, String>(formattedSize, FILE_SIZE_UNITS[unitIndex]);
        }

        return result;
    }

    /**
     * Test whether a given file can be written to on disk
     *
     * Checks whether the top level directory is writeable. Use to check top level storage directories,
     * e.g. getExternalStorageDirectory()
     * @param file The file or directory to be tested for write access
     * @return true if a known writable media state is found
     */
    public boolean canWriteCompat(File file) {
        boolean result = false;

        if (file != null) {
            final String storageState = EnvironmentCompat.getStorageState(file);

            // "unknown" is the storage state reported when the state cannot be determined. A
            // mounted volume passes without checking canWrite.
            result =
                Environment.MEDIA_MOUNTED.equals(storageState) ||
                (
                    // An unknown state is only accepted if the file is writable
                    "unknown".equals(storageState) && file.canWrite()
                );
        }

        return result;
    }

    /**
     * Creates a File from a root File and paths
     */
    public File buildPath(File root, String... paths) {
        // A null root makes the first segment start the path on its own. With no segments, root is
        // returned as is, even if null.
        File path = root;
        for (String _path : paths) {
            path = path == null ? new File(_path) : new File(path, _path);
        }
        return path;
    }

    /**
     * Utility method which will attempt to create a directory tree given a leaf path.
     * @param path the path to create
     * @return <b>a File representing the created path, otherwise null</b>
     */
    public File ensureDirExists(File path) {
        // An existing path is returned as is, even if it is a plain file.
        if (!path.exists()) {
            // mkdirs returns false if the directory appeared concurrently, so existence is checked
            // again before reporting failure.
            if (!path.mkdirs() && !path.exists()) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", path);
                path = null;
            }
        }
        return path;
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    /**
     * Thin wrapper around Guava's Files.write() method.
     */
    public void write(byte[] from, File to) throws IOException {
        Files.write(from, to);
    }

    /**
     * Thin wrapper around Guava's Files.touch() method.
     */
    public void touch(File file) throws IOException {
        Files.touch(file);
    }
}
