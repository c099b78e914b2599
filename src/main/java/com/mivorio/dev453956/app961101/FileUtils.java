/*
 * Helpers for file paths, file URLs, external storage state and size-capped file reads.
 * openLimitedStream reads a file through readLimited into memory and returns a
 * ByteArrayInputStream, so the file is already closed when the caller gets the data. I/O failures
 * on that path are thrown unchecked through sneakyThrow. The path helpers return empty or default
 * values for null input.
 */
package com.mivorio.dev453956.app961101;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Returns null for a null path. A missing file surfaces as the original FileNotFoundException,
     * thrown unchecked. The file stream is closed in finally whether or not the read succeeds.
     */
    static ByteArrayInputStream openLimitedStream(final String path, final int maxBytes) {
        InputStream value = null;
        if (path != null) {
            try {
                final FileInputStream in = new FileInputStream(path);
                try {
                    value = new ByteArrayInputStream(readLimited(in, maxBytes));
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // Closing a read-only stream; nothing left to recover.
                    }
                }
            } catch (FileNotFoundException e) {
                throw sneakyThrow(e);
            }
        }
        return (ByteArrayInputStream) value;
    }

    /**
     * File URLs come back unchanged; otherwise the path is joined to the text of basePath before
     * its last separator. For example, "img.png" with "/data/x/page.html" gives "/data/x/img.png".
     * A null path or base, or a base whose last separator is missing or at index 0, yields "".
     */
    public static String resolveRelativePath(final String path, final String basePath) {
        String result = "";
        if (path != null) {
            if (isFileUrl(path)) {
                return path;
            }
            String baseDir = "";
            if (basePath != null) {
                final int index = basePath.lastIndexOf(File.separator);
                if (index > 0) {
                    baseDir = basePath.substring(0, 0 + index);
                }
            }
            if (baseDir != null) {
                if (baseDir.length() > 0) {
                    result = baseDir + File.separator + path;
                }
            }
        }
        return result;
    }

    public static boolean isExternalStorageAvailable() {
        final String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
    }

    public static boolean isFileUrl(final String url) {
        // The length check guarantees the five characters that substring(0, 5) needs, and the
        // prefix test ignores case.
        return url != null && url.length() > 4 && "file:".equalsIgnoreCase(url.substring(0, 0 + 5));
    }

    /**
     * A maxBytes of zero or less reads to the end. The cap is checked only after each chunk, so
     * the result can exceed it: with maxBytes 10000, two full 8192-byte reads return 16384 bytes.
     */
    private static byte[] readLimited(final InputStream in, final int maxBytes) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        try {
            while (true) {
                final int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                if (maxBytes > 0 && out.size() >= maxBytes) {
                    break;
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return out.toByteArray();
    }

    public static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public static boolean fileExists(final String pathname) {
        boolean exists = false;
        if (pathname != null && pathname.length() > 0) {
            exists = new File(pathname.replaceFirst("file://", "/")).exists();
        }
        return exists;
    }

    public static String withTrailingSeparator(final String path) {
        String result;
        if (path != null) {
            final int lastIndex = path.lastIndexOf(File.separatorChar);
            result = path;
            // An empty string comes back unchanged, because lastIndexOf gives -1 and length - 1 is
            // also -1. "a/b" becomes "a/b/".
            if (lastIndex != path.length() - 1) {
                result = path + File.separator;
            }
        } else {
            result = File.separator;
        }
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the erased cast checks nothing,
        // so the checked exception escapes unchanged. The return type only lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}
