/*
 * Copies an input stream into memory on a background thread that starts as soon as the object is
 * built. getInputStream waits for that thread and returns the captured bytes as a new stream. It
 * returns null when the copy failed or the wait was interrupted, and getError then holds the
 * cause.
 */
package com.briberia.xadmin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BinaryStreamReader extends Thread {
    private final InputStream in;
    private ByteArrayOutputStream out;
    private Throwable error;

    public BinaryStreamReader(InputStream in) {
        this.in = in;
        start();
    }

    @Override
    public void run() {
        out = new ByteArrayOutputStream();
        try {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            out = null;
            error = e;
        }
    }

    public InputStream getInputStream() {
        try {
            // join makes the fields written by the copying thread visible here before out is
            // checked.
            join();
        } catch (InterruptedException e) {
            out = null;
            error = e;
        }

        if (out != null) {
            return new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
        } else {
            return null;
        }
    }

    public Throwable getError() {
        return error;
    }
}
