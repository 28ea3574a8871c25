/*
 * Merges several log files into one stream ordered by the timestamp at the start of each line.
 * Each file is wrapped in a reader that holds its current line. getNextLine sorts the open readers
 * by the first 23 characters of that line, returns the earliest line and advances its reader,
 * dropping readers that reach the end. Callers add every file first, then call getNextLine until
 * it returns null.
 */
package com.briberia.xadmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class to merge log files. All lines must start with the date and its format must be "YYYY-MM-DD HH:MM:SS,mmm"
 */
public class LogMerger {
    /**
     * The logging type is written out in full because the nested Log class shadows its simple
     * name.
     */
    private static final org.apache.commons.logging.Log log = LogFactory.getLog(LogMerger.class);
    private static final LogComparator comparator = new LogComparator();
    private List<Log> logs = new ArrayList<Log>();
    
    /**
     * An empty file is skipped silently. A missing file is passed up to the caller, and other read
     * errors are only logged.
     */
    public void addLog(File logFile) throws FileNotFoundException {
        try {
            logs.add(new Log(logFile));
        } catch (Log.NoMoreLine e) {
            // Empty file
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            log.error("Error reading file " + logFile.getAbsolutePath(), e);
        }
    }
    
    public String getNextLine() {
        if (logs.size() == 0) {
            return null;
        }
        
        // Re-sorting on every call keeps the earliest pending line first. Timestamps compare as
        // plain strings, which orders them correctly because every field is zero-padded; for
        // example, 09:05:00,000 sorts before 10:00:00,000.
        Collections.sort(logs, comparator);
        Log nextlog = logs.get(0);
        // The line is taken before advancing, because nextLine overwrites it.
        String line = nextlog.getLine();
        
        try {
            logs.get(0).nextLine();
        } catch (IOException e) {
            log.error("Error reading file " + nextlog.file.getAbsolutePath());
        } catch (Log.NoMoreLine e) {
            // A reader whose file has ended is removed, so it never reaches the comparator with a
            // null line.
            logs.remove(nextlog);
        }
        
        return line;
    }
    
    private static class LogComparator implements Comparator<Log> {
        public int compare(Log o1, Log o2) {
            return o1.getDate().compareTo(o2.getDate());
        }
    }
    
    private static class Log {
        private final File file;
        private final BufferedReader in;
        private String line;
        
        public Log(File file) throws FileNotFoundException, IOException, NoMoreLine {
            this.file = file;
            this.in = new BufferedReader(new FileReader(file));
            nextLine();
        }
        
        public String getDate() {
            // Every line must be at least 23 characters long. A shorter line throws
            // StringIndexOutOfBoundsException from the sort.
            return line.substring(0,23);
        }
        
        public String getLine() {
            return line;
        }
        
        public void nextLine() throws IOException, NoMoreLine {
            // At end of file the reader is closed before NoMoreLine is thrown, so the caller only
            // has to drop this Log.
            line = in.readLine();
            if (line == null) {
                IOUtils.closeQuietly(in);
                throw new NoMoreLine();
            }
        }
        
        private class NoMoreLine extends Exception {}
        
    }
}
