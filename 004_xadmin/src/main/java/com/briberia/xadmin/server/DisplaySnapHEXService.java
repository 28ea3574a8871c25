/*
 * Serves an HTML hex dump of a shared-memory snapshot. getSnap writes the memory to a temporary
 * file. For the four frame types checked through NativeInfo, the DAQ MBean writes the file itself;
 * for all others an external command does. doGet reads that file in 16-byte rows, printing each
 * row's offset and the bytes grouped in pairs. An optional range parameter limits output to the
 * rows that touch it, with bytes outside it shown as XX. The snapshot file is deleted when the
 * request ends.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.daq.spi.DAQManagementMBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisplaySnapHEXService extends HttpServlet {
    private static final long serialVersionUID = -6704890923680348267L;
    private static final Log log = LogFactory.getLog(DisplaySnapHEXService.class);
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// Bytes per read and per printed row; the row alignment and offsets below depend on it.
    	int BYTE_PER_LINE = 16;
    	String displayRange = request.getParameter("range");
    	int min = 0;
    	int max = Integer.MAX_VALUE;
    	// Without a range every byte is shown. A single value shows one byte. For example,
    	// range=0x10-0x1f gives min 16 and max 31, and a malformed value throws
    	// NumberFormatException out of doGet.
    	if (displayRange != null && displayRange.trim().length() != 0) {
    		int dash = displayRange.indexOf('-');
    		if (dash == -1) {
    			max = min = parseInt(displayRange);
    		} else {
    			min = parseInt(displayRange.substring(0, dash));
    			max = parseInt(displayRange.substring(dash + 1));
    		}
    	}

    	
        ServletOutputStream out = null;
        File snap = null;
        FileInputStream fin = null;
        try {
        	out = response.getOutputStream();
            out.println("<HTML>");
            out.println("<head><title>Shared Memory Snapshot</title><link href=\"com.briberia.xadmin.XAdmin/stylesheet.css\" rel=\"stylesheet\" type=\"text/css\"/></head>");
            out.println("<BODY>Use the <b>range</b> parameter to show only a specific address range." +
                "<BR>Ex: http://.../XAdmin/shm?service=DisplaySnapHEXService&range=0x0e156-0x0e160" +
                "<BR>http://.../XAdmin/shm?service=DisplaySnapHEXService&range=32200-0x0e160"+
                "<BR>http://.../XAdmin/shm?service=DisplaySnapHEXService&range=132200<BR><BR><div id=\"HEX\">");
            
            snap = getSnap();
            // When the file is missing, the finally block still closes the page and deletes
            // nothing that exists.
            if (!snap.exists()) {
                out.print("Cannot get memory snapshot since the snap file could not be created");
                return;
            }
            
            
            fin = new FileInputStream(snap);
            BufferedInputStream in = new BufferedInputStream(fin);
            
            DAQManagementMBean daqManagement = getDAQManagementMBean();
            String frameType = daqManagement.getFrameType();
            
    		// These are the same four frame types that take the MBean path in getSnap, so only
    		// files written by the external command are trimmed.
    		if (!NativeInfo.isSTBProbe(frameType) && !NativeInfo.isRainbow(frameType)&& !NativeInfo.isAXO2(frameType)&& !NativeInfo.isPMV(frameType)) {
	            // skip first 32 bytes since header
	            for (int x=0; x<32; x++)
	                in.read();
            }
            
            byte data[] = new byte[BYTE_PER_LINE];
            int read;
            int totalRead = 0;
            
            while ((read=in.read(data)) != -1) {
            	// min is rounded down to a multiple of 16 so the row holding it prints whole. Rows
            	// outside the range are skipped, but totalRead still advances so that later
            	// offsets stay right. For example, min 20 and max 40 prints rows 0x10 and 0x20,
            	// with bytes 16 to 19 and 41 to 47 shown as XX.
            	if (!inRange(totalRead, min - (min % BYTE_PER_LINE), max)) {
            		totalRead += BYTE_PER_LINE;
            		continue;
            	}
            	// Offsets are 8-digit zero-padded hex, counted from the first byte after any
            	// skipped header.
            	if (totalRead % BYTE_PER_LINE == 0) {
            		out.print("<BR>\n");
            		out.print(StringUtils.leftPad(Integer.toHexString(totalRead), 8, '0'));
            		out.print(" ");
            	}
                for (int x=0; x<read; x++) {
                	if (min <= totalRead && totalRead <= max)  {
                		out.print(StringUtils.leftPad(Integer.toHexString(0xff & data[x]), 2, '0'));
                	} else {
                		out.print("XX");
                	}
                    totalRead ++;
                    // A space after every second byte groups the hex into 4-digit words.
                    if (totalRead % 2 == 0) {
                    	out.print(" ");
                    }
                }
            }
        } catch (ServiceException e) {
            // Only MBean lookup failures are converted here; other IOExceptions propagate after
            // the finally block.
            throw new IOException("Could not get DAQManagementMBean: " + e.getMessage());
        } finally {
        	// The snapshot file is closed and deleted once the dump is written, or when it fails.
        	IOUtils.closeQuietly(fin);
        	if (snap != null) {
        		snap.delete(); // remove temporary file
        	}
        	if (out != null) {
	        	// The closing tags are written after an error or the early return too.
	        	try {
					out.println("</div></BODY>");
				} catch (IOException e) {}
	        	try {
					out.flush();
	        		out.close();
        		} catch (Exception e) {
        			log.error("Error creating machine snapshot", e);
        		}
        	}
        	
        }
    }
    
    /*
        Write the shared memory to a temp file and return it.
    */
    public File getSnap() throws IOException {
        try {
        	// The frame type decides where the snapshot comes from and which file is returned.
        	DAQManagementMBean daqManagement = getDAQManagementMBean();
        	String frameType = daqManagement.getFrameType();
        	
        	File tmpFile = createTempFile("membuffer", ".tmp");
            String snapFile = tmpFile.getAbsolutePath();
            
    		if (NativeInfo.isSTBProbe(frameType) || NativeInfo.isRainbow(frameType)|| NativeInfo.isAXO2(frameType)|| NativeInfo.isPMV(frameType)) {

        		// The MBean is given the temp path, and the result is read from that path with
        		// ".0" appended, e.g. membuffer123.tmp.0; doGet deletes that file.
        		daqManagement.snapByteBuffer(snapFile);
        		tmpFile.delete(); // only the ".0" file is read
        		
        		return new File(snapFile + ".0");
    		} else {
	            String command = "kxoutil -g " + snapFile;
	            Process p = java.lang.Runtime.getRuntime().exec(command);
	            // Its outputs are read on their own threads, so that kxoutil never blocks on a full pipe.
	            new StringStreamReader(p.getInputStream());
	            new StringStreamReader(p.getErrorStream());
	            try {
	                int ret = p.waitFor();
	                // A non-zero exit code becomes an IOException naming the command and the code.
	                if (ret != 0) {
	                    throw new IOException("Error: '" + command + "' returned " + ret);
	                }
	                
	                return tmpFile;
	            } catch (InterruptedException e) {
	                // An interrupt while waiting for the command also becomes an IOException.
	                throw new IOException("Could not get shared memory snapshot: " + e.getMessage());
	            }
    		}
        } catch (ServiceException e) {
            throw new IOException("Could not get shared memory from DAQManagementMBean: " + e.getMessage());
        }
    }
    
    private static int parseInt(String val) {
    	// Only a lowercase "0x" selects hex; "0X10" goes to the decimal parse and throws
    	// NumberFormatException.
    	if (val.startsWith("0x"))
    		return Integer.parseInt(val.substring(2), 16);
    	return Integer.parseInt(val, 10);
    }
    
    private static boolean inRange(int val, int min, int max) {
    	// Both bounds are inclusive.
    	return val >= min && val <= max;
    }
    
    private DAQManagementMBean getDAQManagementMBean() throws ServiceException {
        return JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(getServletContext().getInitParameter("MACHINE_IP"), "8084"),
                DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class, 1000);
    }
    
    // Try to create a temporary file but use /tmp if it fails.
    private File createTempFile(String prefix, String suffix) throws IOException {
        File tmpFile;
        try {
            tmpFile = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            // The fallback uses its own fixed prefix and suffix instead of the arguments; a second
            // failure propagates.
            tmpFile = File.createTempFile("snapLog", ".tmp", new File("/tmp"));
        }
        return tmpFile;
    }   
}
