/*
 * Copies diagnostic data from a remote card into a shared zip stream, driven by setter-filled
 * fields and the single entry point snap. Depending on the type field, snap fetches a path with
 * scp into a temporary file or directory, or runs a command over ssh as root and stores its stdout
 * plus any non-blank stderr as a ".err" entry, or does both. Master-only items are skipped on
 * non-master cards. Progress, errors and elapsed time go to the caller's StringWriter as well as
 * the logger. Failures inside the helpers are caught and recorded so the caller can go on with its
 * next item.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.copy.ZipUtil;
import com.briberia.commons.process.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemToSnap {
	
	private static final Log log = LogFactory.getLog(ItemToSnap.class);
	
	private String type;
	private String path;
	private boolean directory;
	private String name;
	private String cmd;
	private int order;
	private int timeout;
	private boolean masterOnly;
	
	

	public ItemToSnap() {
		super();
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * @return the directory
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * @param directory the directory to set
	 */
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the cmd
	 */
	public String getCmd() {
		return cmd;
	}

	/**
	 * @param cmd the cmd to set
	 */
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	
	
	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	
	/**
	 * @param masterOnly the masterOnly to set
	 */
	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}

	/**
	 * @return the masterOnly
	 */
	public boolean isMasterOnly() {
		return masterOnly;
	}

	/**
	 * Adds this item to the snapshot zip: the remote file (fetched with scp), the output of
	 * the remote command (run over ssh), or both, depending on the item type.
	 * Items marked master-only are skipped unless the card is the master.
	 */
	public void snap(InetAddress address, ZipOutputStream out, StringWriter snapshotLog, String name, boolean isMaster) {
		// When this is false nothing is written at all, not even the timing line.
		if ( isMaster || !isMasterOnly() ) {
			log.info(toString());
			snapshotLog.append(toString());
			long startTime = System.currentTimeMillis();
			// type must be set before calling: a null type throws NullPointerException here,
			// outside the helpers' catch blocks.
			if ( type.equals("file") ) {
				snapFile(address, out, snapshotLog, name);
			} else if ( type.equals("command") ) {
				snapCommand(address, out, snapshotLog, name);
			} else if ( type.equals("fileandcommand") ) {
				// For "fileandcommand" the command output is added to the zip before the file
				// copy, and both use the same entry prefix.
				snapCommand(address, out, snapshotLog, name);
				snapFile(address, out, snapshotLog, name);
			} else {
				String error = "Snapshot item type \"" + type + "\" is invalid";
				log.error(error);
				snapshotLog.append(error + "\n");
			}		
			long endTime = System.currentTimeMillis();
			// No newline comes before this text, so when no error was logged it ends the line
			// begun by toString, e.g. "ItemToSnap [...] took: 42 ms".
			snapshotLog.append(" took: " + (endTime - startTime) + " ms\n");
		}
	}

	private void snapCommand(InetAddress address, ZipOutputStream out, StringWriter snapshotLog, String name) {
		// A negative timeout means no time limit. Zero or more is passed to RuntimeExecutor, and
		// the timeout message counts it in milliseconds.
		if ( timeout < 0 ) {
			standardSnapCommand(address, out, snapshotLog, name);
		} else {
			timeoutdSnapCommand(address, out, snapshotLog, name);
		}
	}

	private void standardSnapCommand(InetAddress address, ZipOutputStream out, StringWriter snapshotLog, String name) {
		try {
			// cmd is passed to ssh as a single argument and runs on the card's IP address as root.
			String[] command = new String[] {"ssh", "-q", "root@" + address.getHostAddress(), cmd};
			Process p = Runtime.getRuntime().exec(command);
			BinaryStreamReader stdout =  new BinaryStreamReader(p.getInputStream());
			StringStreamReader stderr = new StringStreamReader(p.getErrorStream());
			// This wait has no limit, so a remote command that never exits stalls the whole
			// snapshot; the timed variant avoids that.
			int ret = p.waitFor();
			if ( ret == 0 ) {
				// Entry name is the caller's prefix plus this item's name, e.g. "card1" and
				// "top.txt" give "card1/top.txt", with stderr in "card1/top.txt.err".
				String fileName = name + "/" + this.name;
				InputStream in = stdout.getInputStream();
				if ( in != null ) {
					ZipUtil.addToZip(in, fileName, out);
				}						
				String err = stderr.getString();
				if ( (err != null) && (err.trim().length() > 0) ) {
					ZipUtil.addToZip(err, fileName + ".err", out);
				}
			} else {
				// On a non-zero exit nothing is added to the zip; the status and stderr go only to
				// the two logs.
				String error = "Error executing process " + this.name + " ('" + cmd + "') ssh returned " + ret;
				log.error(error);
				snapshotLog.append(error + "\n");
				log.error(stderr.getString());
				snapshotLog.append(stderr.getString() + "\n");
			}
		} catch ( Exception e ) {
			// The exception is recorded with its stack trace and swallowed, so the remaining items
			// still run.
			String error = "Error adding output of process '" + cmd + "' for card '" + address.getHostAddress() + "'";
			snapshotLog.append(error + "\n");
			e.printStackTrace(new PrintWriter(snapshotLog, true));
			log.error(error, e);
			// Continue with the next log
		}
	}
	
	private void  timeoutdSnapCommand(InetAddress address, ZipOutputStream out, StringWriter snapshotLog, String name)  {
		try {
			String[] command = new String[] {"ssh", "-q", "root@" + address.getHostAddress(), cmd};
			RuntimeExecutor r = new RuntimeExecutor(timeout);
			int ret = r.execute(command);
			// stderr is read before the exit check because both branches use it.
			String err = r.getStderr();
			if ( ret == 0 ) {
				String fileName = name + "/" + this.name;
				InputStream in =  r.getStdout();
				if ( in != null ) {
					ZipUtil.addToZip(in, fileName, out);
				}
				if ( (err != null) && (err.trim().length() > 0) ) {
					ZipUtil.addToZip(err, fileName + ".err", out);
				}
			} else {
				String error = "Error executing process " + this.name + " ('" + cmd + "') ssh returned " + ret;
				log.error(error);
				snapshotLog.append(error + "\n");
				log.error(err);
				snapshotLog.append(err + "\n");
			}
		} catch(TimeoutException e) {
			String error =  "Error executing process " + this.name + " ('" + cmd + 
				"') did not return after " + timeout + " milliseconds" +
				"' for card '" + address.getHostAddress() + "'";
			snapshotLog.append(error + "\n");
			log.error(error);
		} catch ( Exception e ) {
			String error = "Error adding output of process '" + cmd + "' for card '" + address.getHostAddress() + "'";
			snapshotLog.append(error + "\n");
			e.printStackTrace(new PrintWriter(snapshotLog, true));
			log.error(error, e);
			// Continue with the next log
		}
	}

	private void snapFile(InetAddress address, ZipOutputStream out, StringWriter snapshotLog, String name) {
		try {
			// The temp file is created as a plain file. For directory items it is replaced by a
			// directory at the same path so that scp -r copies the remote contents into it.
			File tmpFile = createTempFile();
			if ( directory ) {
				tmpFile.delete();
				tmpFile.mkdirs();
			}
			try {
				String command = "scp -q -r root@" + address.getHostAddress() + ":" + path +  " " + tmpFile.getAbsolutePath();
				int ret = ProcessUtil.loadProcess(command, command);
				if ( ret == 0 ) {
					// A slash is inserted only for relative paths, e.g. "card1" with "/var/log"
					// gives "card1/var/log", and with "etc/x" gives "card1/etc/x".
					String fileName = name + (path.startsWith("/")?"":"/") + path;
					if ( directory ) {
						// For directories the last segment is dropped, e.g. "card1/var/log"
						// becomes "card1/var".
						ZipUtil.addToZip(tmpFile, fileName.substring(0, fileName.lastIndexOf('/')), out);
					} else {
						ZipUtil.addToZip(tmpFile, fileName, out);	
					}
				} else {
					String error = "Cannot retreive file '" + path + "' scp returned " + ret; 
					log.error(error);
					snapshotLog.append(error + "\n");
				}
			} finally {				
				// The temp copy is removed whether scp succeeded or failed.
				deleteFile(tmpFile);
			}
		} catch ( Exception e ) {
			String error = "Error adding log '" + path + "' for card '" + address.getHostAddress() + "'";
			snapshotLog.append(error + "\n");
			e.printStackTrace(new PrintWriter(snapshotLog, true));			
			log.error(error, e);
			// Continue with the next log
		}
	}

	@Override
	public String toString() {
		return "ItemToSnap [type=" + type + ", path=" + path + ", directory="
				+ directory + ", name=" + name + ", cmd=" + cmd + ", order="
				+ order + ", masterOnly=" + masterOnly + "]";
	}
		
	/**
	 * Children are deleted first because File.delete does not remove a non-empty directory.
	 */
	private void deleteFile(File f) {
		if ( f.isDirectory() ) {
			File childs[] = f.listFiles();
			for (int j = 0; j < childs.length; j++) {
				deleteFile(childs[j]);
			}
		}
		f.delete();
	}
	
	private File createTempFile() throws IOException {
		File tmpFile;
		try {
			// If the default temp directory is unusable, this retries in /tmp. A second
			// IOException propagates to snapFile's catch.
			tmpFile = File.createTempFile("snapLog", ".tmp");
		} catch (IOException e) {
			tmpFile = File.createTempFile("snapLog", ".tmp", new File("/tmp"));
		}
		return tmpFile;
	}

}
