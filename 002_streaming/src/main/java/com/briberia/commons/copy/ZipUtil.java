package com.briberia.commons.copy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds strings, streams and files as entries of a zip.
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /** Adds the text (UTF-8) as the entry entryName. */
    public static void addToZip(String content, String entryName, ZipOutputStream out) throws IOException {
        out.putNextEntry(new ZipEntry(entryName));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** Adds what is left in the stream as the entry entryName, then closes the stream. */
    public static void addToZip(InputStream in, String entryName, ZipOutputStream out) throws IOException {
        try {
            out.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
        } finally {
            in.close();
        }
    }

    /** Adds a file as entryName; a directory adds all its files as entryName/relative path. */
    public static void addToZip(File file, String entryName, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(child, entryName + "/" + child.getName(), out);
                }
            }
        } else {
            addToZip(new FileInputStream(file), entryName, out);
        }
    }
}
