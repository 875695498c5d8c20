package com.welrerio.homeani;

import com.welrerio.homeani.main.SEHomeUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the theme files, the theme cache and the image frame pictures. Paths are plain
 * strings; a missing file or directory is never an error, the helpers then do nothing.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies one file into an existing directory. Returns false when the source can't be read or
     * the destination can't be written.
     */
    public static boolean copyFile(File from, File to) {
        if (from == null || to == null || !from.isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            HLog.e(TAG, "copyFile " + from + " -> " + to, e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Copies the files directly inside fromDir into the existing toDir (sub-directories are left
     * out, the theme icon folders are flat).
     */
    public static void copyFiles(File fromDir, File toDir) {
        File[] files = fromDir == null ? null : fromDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                copyFile(f, new File(toDir, f.getName()));
            }
        }
    }

    /**
     * Logs every file under dir with its size and time; only in debug builds.
     */
    public static void debugListAllFilesByDetail(String dir) {
        if (!SEHomeUtils.DEBUG || dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            HLog.d(TAG, (f.isDirectory() ? "d " : "- ") + f.length() + " " + f.lastModified() + " "
                    + f.getPath());
            if (f.isDirectory()) {
                debugListAllFilesByDetail(f.getPath());
            }
        }
    }

    /**
     * Deletes dir with everything in it. Returns true when nothing is left at that path.
     */
    public static boolean deleteDir(String dir) {
        if (dir == null) {
            return false;
        }
        File f = new File(dir);
        deleteRecursively(f);
        return !f.exists();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        return f.isFile() && f.delete();
    }

    /**
     * The directory part of a path: "/a/b/wallpaper.xml" gives "/a/b". A path without a
     * directory gives "".
     */
    public static String getDirPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /**
     * Full path of the first file under dir whose name ends with fileTag (case ignored, ".swf"
     * finds "a.SWF"), searching sub-directories too when recursive is set; null when there is
     * none.
     */
    public static String getSpecificFileFullPathUnderDir(String dir, String fileTag, boolean recursive) {
        if (dir == null || fileTag == null) {
            return null;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        String tag = fileTag.toLowerCase();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(tag)) {
                return f.getPath();
            }
        }
        if (recursive) {
            for (File f : files) {
                if (f.isDirectory()) {
                    String found = getSpecificFileFullPathUnderDir(f.getPath(), fileTag, true);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isFileOrDirExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the files in dir whose names start with prefix; returns how many went.
     */
    public static int removeFilesPrefixedBy(String dir, String prefix) {
        int count = 0;
        File[] files = dir == null || prefix == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix) && f.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Deletes the files in dir whose names end with suffix ("apk" matches "a.apk"); returns how
     * many went.
     */
    public static int removeFilesSuffixedBy(String dir, String suffix) {
        int count = 0;
        File[] files = dir == null || suffix == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(suffix) && f.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Empties dir (files and sub-directories) but keeps dir itself; returns how many files went.
     */
    public static int removeFilesUnderDir(String dir) {
        int count = 0;
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                count += deleteRecursively(f);
            }
        }
        return count;
    }

    private static int deleteRecursively(File f) {
        int count = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                count += deleteRecursively(child);
            }
        }
        boolean isFile = f.isFile();
        if (f.delete() && isFile) {
            count++;
        }
        return count;
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more can be done with a stream that fails to close.
            }
        }
    }
}
