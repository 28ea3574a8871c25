/*
 * Serves log files over HTTP and changes logger levels in remote processes through JMX. A GET
 * carrying 'set' goes to setLogLevel, which calls setLogManagerMBeanLevel for each port and IP
 * pair and builds an HTML report with the page helpers. Any other GET resolves a path through
 * getFile and isAllowed. It then sends a directory as a ZIP, a file as raw bytes, or an HTML view
 * that merges files with LogMerger, filters lines by regex and colours them by level. Failures
 * become an HTML page showing the exception chain.
 */
package com.briberia.xadmin;

import com.briberia.commons.copy.ZipUtil;
import com.briberia.commons.logging.Log4cxxManager;
import com.briberia.commons.logging.Log4jManager;
import com.briberia.commons.logging.LogManagerMBean;
import com.briberia.commons.management.MBeanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogServlet extends HttpServlet {
    private static final long serialVersionUID = 2489717209134983774L;

    private static final Log log = LogFactory.getLog(LogServlet.class);

    /* Set -Dcom.briberia.xadmin.LogServlet.allowAnyFolder=true to allow to return file from any folder 
     * @see getFile(String)
     */
    private static final boolean allowAnyFolder = Boolean.getBoolean("com.briberia.xadmin.LogServlet.allowAnyFolder");
    /**
     * In the HTML view, lines longer than this are cut, and the number of dropped characters is
     * shown after the line.
     */
    private static final int MAXIMUM_LINE_LENGTH = 3000;

    /**
     * Add the content of the directory to the ZIP
     * @param out The ZipOutputStream to add the directory
     * @param dir The absolute path to the directory to add
     * @param baseDir The absolute path to the directory to add to keep relative path
     * @throws IOException
     */
    private static void addDirectorytoZip(ZipOutputStream out, File dir, File baseDir) throws IOException {
        // listFiles returns null when dir cannot be listed as a directory, and in that case
        // nothing is added.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        if (files.length == 0) {
            // Entry names are the absolute path minus the base directory prefix, so base/sub
            // becomes /sub. An empty directory gets a placeholder entry named 'Empty directory' so
            // the folder still appears: /sub/Empty directory, or /Empty directory when the base
            // itself is empty.
            ZipUtil.addToZip("Empty directory", dir.getAbsolutePath().substring(baseDir.getAbsolutePath().length()) + "/" + "Empty directory", out);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The recursion passes the original baseDir, so nested entries stay relative to
                // the top directory.
                addDirectorytoZip(out, file, baseDir);
            } else {
                ZipUtil.addToZip(file, file.getAbsolutePath().substring(baseDir.getAbsolutePath().length()), out);
            }
        }
    }

    private File getFile(String path) {
        // A missing, blank or root path falls back to vroom.log under the log root.
        if (path == null || path.trim().equals("") || path.equals("/")) {
            path = "vroom.log";
        }

        // A path containing a NUL character is refused before any File is built.
        if (path.contains("\0")) {
            throw new IllegalArgumentException("File '" + URLEncoder.encode(path) + "' has invalid characters.");
        }

        // The permission check runs on the raw string, before the path is resolved against the log
        // root.
        if (!this.isAllowed(path)) {
            throw new SecurityException("You do not have rights to see the file '" + StringEscapeUtils.escapeHtml(path) + "'");
        }

        File file;
        // Absolute paths are used as given, and isAllowed lets them through only when
        // allowAnyFolder is set. Relative paths are resolved under the 'log_root' context init
        // parameter.
        if (path.startsWith("/")) {
            file = new File(path);
        } else {
            File log_root = new File(getServletContext().getInitParameter("log_root"));
            file = new File(log_root, path);
        }

        log.info("Serving file = '" + file.getAbsolutePath() + "'");

        return file;
    }

    private boolean isAllowed(String path) {
        // allowAnyFolder is read from the system property only once, when the class loads.
        if (allowAnyFolder) {
            return true;
        }
        // Without the override, only relative paths with no '..' anywhere pass. For example,
        // 'old/app.log' passes, while '../x' and 'a..b.log' are both refused.
        if (!path.startsWith("/") && !path.contains("..")) {
            return true;
        }
        return false;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any 'set' parameter, even an empty one, switches to the log-level page and skips file
        // serving entirely.
        if (request.getParameter("set") != null) {
            setLogLevel(request, response);
            return;
        }

        String rawParam = request.getParameter("raw");
        String regex = request.getParameter("regex");
        String exclude = request.getParameter("exclude");
        String help = request.getParameter("help");
        // ?help prints the usage text and returns before any file is touched.
        if (help != null) {
            response.setContentType("text/plain");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma", "public");
            response.setHeader("Content-Disposition", "inline");
            ServletOutputStream out = response.getOutputStream();
            out.println("Usage:");
            out.println("  ?help to get this message");
            out.println("  ?file=FILENAME to return the specified filename (absolute path) or a zip of the specified directory");
            out.println("  ?merge=FILENAME1,FILENAME2 merge all the files into one log file. All lines must match the \"YYYY-MM-DD HH:MM:SS,mmm\" date format.");
            out.println("  ?delete=true to delete the returned file after sending it");
            out.println("  ?raw=true for an unprocessed file");
            out.println("  ?regex to return only lines that match the specified regex");
            out.println("  ?exclude to excludes lines that does not match the regex");
            out.println("  ?set=class_name&level=[DEBUG|INFO|WARN|ERROR]&[ip=comma separated list of card IP|default to 127.0.0.1]&[port=[comma separated list of ports|default to \"8084,8086\"]]&save=[true|false] to change the log level of a class. Note that class_name is a regex");
            IOUtils.closeQuietly(out);
            return;
        }

        try {
            boolean raw = false;

            //
            // retrieve file or zip directory
            //
            File file;

            String fileParam = request.getParameter("file");
            if (fileParam == null) {
                // Without 'file', the servlet path minus its leading slash names the file, and
                // names ending in .exe are sent raw.
                String path = request.getServletPath();
                file = getFile(path.substring("/".length()));
                if (file.getName().endsWith(".exe")) {
                    raw = true;
                }
            } else {
                // A file named by the 'file' parameter defaults to raw output.
                file = getFile(fileParam);
                raw = true;
            }

            // An explicit raw parameter overrides both defaults. Any value other than 'true',
            // ignoring case, selects the processed view.
            if (rawParam != null) {
                raw = Boolean.parseBoolean(rawParam);
            }
            // A missing delete parameter parses as false, so the file is kept.
            boolean delete = Boolean.parseBoolean(request.getParameter("delete"));
            // A directory is always zipped, whatever the raw flag says.
            if (file.isDirectory()) {
                //
                // disable caching
                //
                response.setContentType("application/x-zip");
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Pragma", "public");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + ".zip\"");

                ZipOutputStream out = null;
                try {
                    out = new ZipOutputStream(response.getOutputStream());
                    addDirectorytoZip(out, file, file);
                } finally {
                    if (out != null) {
                        // finish writes the ZIP central directory before the stream is closed;
                        // without it the archive would be incomplete.
                        out.finish();
                        out.close();
                    }
                }

            } else {

                // The headers below are still set before anything is written, so they take effect.
                ServletOutputStream out = response.getOutputStream();

                //
                // disable caching
                //
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Pragma", "public");
                response.setHeader("Content-Disposition", "inline");
                if (raw) {
                    response.setContentType("text/plain");
                    FileInputStream in = new FileInputStream(file);
                    try {
                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }

                } else { // show processed

                    // The requested file is added first. Each comma-separated name in 'merge' then
                    // goes through getFile, so merged files obey the same path rules and default
                    // to vroom.log when blank.
                    LogMerger merger = new LogMerger();

                    merger.addLog(file);

                    String merge = request.getParameter("merge");
                    if ((merge != null) && !merge.trim().equals("")) {
                        String[] filesToMerge = merge.split(",");
                        for (String toMerge : filesToMerge) {
                            merger.addLog(getFile(toMerge));
                        }
                    }

                    response.setContentType("text/html");
                    out.println("<HTML><HEAD><TITLE>" + file.getName() + "</TITLE></HEAD>"
                            + "<BODY STYLE=\"font-family: Courier New; font-size: 10pt; white-space: nowrap\">");

                    out.print("<BR>Using regex='"
                            + ((regex == null) ? "" : StringEscapeUtils
                                    .escapeHtml(URLEncoder.encode(regex))) + "'");
                    out.print("<BR>Using exclude='"
                            + ((exclude == null) ? "" : StringEscapeUtils
                                    .escapeHtml(URLEncoder.encode(exclude))) + "'");
                    out.print("<BR>");
                    // These links carry only a query string. They keep the current file path but
                    // replace every other parameter, including any regex.
                    out.println("<A HREF=\"?exclude=.*spi.local.LocalCommandProcessor - PCode:.*\">No Pcode</A>&nbsp;|&nbsp;"
                            + "<A HREF=\"?merge=diag.log\">Merge with diag</A>");
                    // This link targets anchor 0, which the first application banner creates.
                    out.println("<HR><BR><A HREF=\"#startApplicationCount0\">Jump to next application start</A><BR>");

                    String s;
                    int startApplicationCount = 0;
                    boolean skip = false;
                    while ((s = merger.getNextLine()) != null) {
                        boolean printLine = true;

                        // regex and exclude are matched against the whole line with
                        // String.matches. A pattern therefore needs .* around a fragment to match
                        // text inside a line.
                        if ((regex != null)
                                && (!(s.matches(regex)))) {
                            printLine = false;
                        }
                        if ((exclude != null)
                                && (s.matches(exclude))) {
                            printLine = false;
                        }
                        if (printLine) {
                            try {
                                int skipped = 0;
                                // For example, a 3500-character line is cut to 3000 characters and
                                // reported with 500 skipped.
                                if (s.length() > MAXIMUM_LINE_LENGTH) {
                                    skipped = s.length() - MAXIMUM_LINE_LENGTH;
                                    s = s.substring(0, MAXIMUM_LINE_LENGTH);
                                }
                                // The position of the level column depends on the JVM tag in the line
                                boolean wall = s.substring(50, 60).equals("[Wall JVM]");
                                // Both JVM tags are looked for at column 50. A line shorter than
                                // 65 characters throws StringIndexOutOfBoundsException here or
                                // just above, and the catch below prints it escaped but
                                // unformatted, with no banner anchor and no colour.
                                boolean streamingJVM = s.substring(50, 65).equals("[Streaming JVM]");
                                // Application start banners are delimited by a pair of asterisk lines
                                if (s.contains("******************************************************************")) {
                                    // Banner lines come in pairs around a start message. The first
                                    // line of a pair emits anchor N with links to N-1 and N+1 and
                                    // increments the count; the second only flips skip back. The
                                    // first banner thus gets anchor 0, and its previous link
                                    // points at -1, which has no target.
                                    if (!skip) {
                                        out.print("<HR><BR><A NAME=\"startApplicationCount"
                                                + startApplicationCount + "\"></A>");
                                        out.print("<A HREF=\"#startApplicationCount"
                                                + (startApplicationCount - 1) + "\">Jump to previous application start</A>");
                                        out.println("&nbsp;&nbsp;|&nbsp;&nbsp;<A HREF=\"#startApplicationCount"
                                                + (startApplicationCount + 1) + "\">Jump to next application start</A><BR>");

                                        startApplicationCount++;
                                    }
                                    skip = !skip;
                                }
                                String level;
                                if (wall) {
                                    // The level is the six characters after the tag. When no tag
                                    // is present, it follows the 23-character timestamp and one
                                    // space, at columns 24 to 29. Padded names such as 'WARN  '
                                    // and 'ERROR ' are compared with their trailing spaces.
                                    level = s.substring(61, 67);
                                } else if (streamingJVM) {
                                    level = s.substring(66, 72);
                                } else {
                                    level = s.substring(24, 30);
                                }
                                // ERROR and FATAL are shaded red, WARN yellow, and DEBUG and TRACE
                                // are shown in gray. INFO and anything else is unstyled, and the
                                // line text is HTML-escaped in every branch.
                                if (level.equals("ERROR ") || level.equals("FATAL ")) {
                                    out.print("<FONT style=\"background-color: #FF8080\">");
                                    out.print(StringEscapeUtils.escapeHtml(s));
                                    out.print("</FONT>");

                                } else if (level.equals("WARN  ")) {
                                    out.print("<FONT style=\"background-color: #FFFF80\">");
                                    out.print(StringEscapeUtils.escapeHtml(s));
                                    out.print("</FONT>");

                                } else if (level.equals("DEBUG ") || level.equals("TRACE ")) {
                                    out.print("<FONT color=\"gray\">");
                                    out.print(StringEscapeUtils.escapeHtml(s));
                                    out.print("</FONT>");
                                } else {
                                    out.print(StringEscapeUtils.escapeHtml(s));
                                }
                                // The truncation note follows the escaped text on the same output
                                // line.
                                if (skipped > 0) {
                                    out.print("<FONT style=\"color: #FF0000\">");
                                    out.print(" Line too long! Skipped " + skipped + " characters.");
                                    out.print("</FONT>");
                                }
                                out.println("<br>");
                            } catch (StringIndexOutOfBoundsException e) {
                                // We don't format the line if the message is not well formed
                                out.print(StringEscapeUtils.escapeHtml(s));
                                out.println("<br>");
                            }

                        }
                    }
                    out.println("</BODY></HTML>");
                }

                // Closing the stream ends the response for both the raw and the processed file
                // paths.
                IOUtils.closeQuietly(out);
            }
            if (delete) {
                // Deletion happens only after the content has been sent. For a directory,
                // File.delete succeeds only if the directory is empty.
                file.delete();
            }
        } catch (Exception ex) {
            // Any failure, including the IllegalArgumentException and SecurityException thrown by
            // getFile, is written as an HTML error page with the exception chain.
            response.setContentType("text/html");
            addErrorToPage(request, response, "Failed to execute the request.", ex);
        }
    }

    private void setLogLevel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The page is opened first and endPage runs in finally, so every early return still closes
        // the HTML.
        startPage(request, response);

        addMessageToPage(request, response, "<h1>SET LOG LEVEL</h1>");
        addMessageToPage(request, response, "Usage: http://&lt;hostname&gt;/logs/?set=&lt;className&gt;&amp;level=&lt;level&gt;"
                + "[&amp;port=&lt;port&gt;][&amp;ip=&lt;ip&gt;][&amp;save]");

        try {
            String className = request.getParameter("set");
            if (className == null) {
                addErrorToPage(request, response, "Missing 'set' parameter.", null);
                return;
            }
            // Parameter values are URL-encoded and then HTML-escaped before they are echoed into
            // the page.
            addMessageToPage(request, response, "className=" + StringEscapeUtils.escapeHtml(URLEncoder.encode(className)));

            String level = request.getParameter("level");
            if (level == null) {
                addErrorToPage(request, response, "Missing 'level' parameter.", null);
                return;
            }
            addMessageToPage(request, response, "level=" + StringEscapeUtils.escapeHtml(URLEncoder.encode(level)));

            String nativeLevel = request.getParameter("NATIVE");
            // NATIVE selects the native Log4cxx manager only when it is present with an empty
            // value. Any other value, or its absence, keeps the Log4j manager.
            if ((nativeLevel != null) && (nativeLevel.equals(""))) {
                addMessageToPage(request, response, "NATIVE Level ON");
            }

            String ips = request.getParameter("ip");
            if (ips == null) {
                ips = "127.0.0.1";
            }
            // Both lists are split on commas without trimming. The defaults give one IP and two
            // ports, hence two JMX calls.
            String[] ipList = ips.split(",");
            String ipListEncoded = "";
            for (String ip : ipList) {
                if (!StringUtils.isEmpty(ipListEncoded)) {
                    ipListEncoded += ",";
                }
                ipListEncoded += URLEncoder.encode(ip);
            }
            addMessageToPage(request, response, "ip=" + StringEscapeUtils.escapeHtml(ipListEncoded));

            String ports = request.getParameter("port");
            if (ports == null) {
                ports = "8084,8086";
            }
            String[] portList = ports.split(",");
            String portListEncoded = "";
            for (String port : portList) {
                if (!StringUtils.isEmpty(portListEncoded)) {
                    portListEncoded += ",";
                }
                portListEncoded += URLEncoder.encode(port);
            }
            addMessageToPage(request, response, "port=" + StringEscapeUtils.escapeHtml(portListEncoded));

            // Only a 'save' value of 'true', ignoring case, persists the level; a 'save' with an
            // empty value parses as false.
            boolean persist = (request.getParameter("save") == null) ? false : Boolean.parseBoolean(request.getParameter("save"));
            addMessageToPage(request, response, "save=" + persist);

            // Every port is tried with every IP. A failure on one pair is reported, and the loops
            // continue with the next pair.
            for (String port : portList) {
                for (String ip : ipList) {
                    try {
                        if ((nativeLevel != null) && (nativeLevel.equals(""))) {
                            setLogManagerMBeanLevel(port, ip, Log4cxxManager.MBEAN_NAME, className, level, persist);
                            addMessageToPage(request, response, "<font color='green'>Native Log level set: ip=" + StringEscapeUtils.escapeHtml(ip) + " port=" + StringEscapeUtils.escapeHtml(port) + "</font>");
                        } else {
                            setLogManagerMBeanLevel(port, ip, Log4jManager.MBEAN_NAME, className, level, persist);
                            addMessageToPage(request, response, "<font color='green'>Java Log level set: ip=" + StringEscapeUtils.escapeHtml(ip) + " port=" + StringEscapeUtils.escapeHtml(port) + "</font>");
                        }
                    } catch (Exception e) {
                        // setLogManagerMBeanLevel rewraps every failure inside its try as a plain
                        // Exception. An IOException that reaches this point can therefore only
                        // come from closing the connector in its finally block.
                        if (e instanceof IOException) {
                            addErrorToPage(request, response, "Unable to close JMX connection.", e);
                        } else {
                            addErrorToPage(request, response, "Unable to set level: ip=" + StringEscapeUtils.escapeHtml(ip)
                                    + " port=" + StringEscapeUtils.escapeHtml(port), e);
                        }
                    }
                }
            }
        } finally {
            endPage(request, response);
        }
    }

    private void setLogManagerMBeanLevel(String port, String ip, String strMBeanName, String className, String level, boolean persist)
            throws Exception {
        JMXConnector jmxc = null;
        try {
            // MBeanUtils builds the JMX URL from ip and port, and the proxy is looked up by the
            // chosen MBean name with LogManagerMBean as its interface.
            jmxc = JMXConnectorFactory.connect(MBeanUtils.getURL(ip, port));
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            LogManagerMBean logManager = MBeanUtils.getMBeanProxy(server, strMBeanName, LogManagerMBean.class);
            if (persist) {
                logManager.persistLoggerLevel(className, level);
            } else {
                logManager.setLoggerLevel(className, level);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        } finally {
            if (jmxc != null) {
                // The connector is closed on success and on failure. An IOException thrown by
                // close replaces any exception thrown above it.
                jmxc.close();
            }
        }
    }

    private void startPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type has to be set before the first println on the output stream, or it is
        // ignored.
        response.setContentType("text/html");

        response.getOutputStream().println("<html>");
        response.getOutputStream().println("<body>");
    }

    private void endPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getOutputStream().println("</body>");
        response.getOutputStream().println("</html>");
    }

    private void addErrorToPage(HttpServletRequest request, HttpServletResponse response, String message, Throwable exception)
            throws IOException {
        // The error is logged as well as shown. message is written unescaped, so callers pass text
        // that needs no further escaping.
        log.error(message, exception);

        response.getOutputStream().println("<p><font color='red'><b>");
        response.getOutputStream().println(message + "</b><br>");
        // Walks the cause chain, printing for each exception its simple class name, its escaped
        // message (empty when getMessage is null) and its stack frames.
        while (exception != null) {
            String exceptionMessage = (exception.getMessage() == null) ? "" : exception.getMessage();

            response.getOutputStream().println("Caused by: " + StringEscapeUtils.escapeHtml(exception.getClass().getSimpleName())
                    + ": " + StringEscapeUtils.escapeHtml(exceptionMessage) + "<br>");
            StackTraceElement[] stack = exception.getStackTrace();
            if (stack != null) {
                for (StackTraceElement stackTraceElement : stack) {
                    response.getOutputStream().println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + stackTraceElement.toString() + "<br>");
                }
            }
            exception = exception.getCause();
        }

        response.getOutputStream().println("</font></p>");
    }

    private void addMessageToPage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        // message is inserted as HTML, so callers escape any user-supplied values themselves.
        response.getOutputStream().println("<b>" + message + "</b><br>");
    }

}
