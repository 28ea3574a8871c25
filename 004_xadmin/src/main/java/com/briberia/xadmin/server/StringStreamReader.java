package com.briberia.xadmin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

/**
 * This thread copy the whole stream and store it in the string field.
 *
 */
public class StringStreamReader extends Thread {

	private final InputStream in;
	private String string;
	private Throwable error;

	public StringStreamReader(InputStream in) {
		this.in = in;
		start();
	}

	@Override
	public void run() {
		StringWriter sw = new StringWriter();
		try {
			IOUtils.copy(in, sw);
			string = sw.toString();
		} catch (IOException e) {
			string = null;
			error = e;
		}
	}

	/**
	 *
	 * @return the output or <var>null</var> if an I/O exception occured
	 */
	public String getString() {
		try {
			join();
		} catch (InterruptedException e) {
			string = null;
			error = e;
			Thread.currentThread().interrupt();
		}
		return string;
	}

	/**
	 *
	 * @return the error or <var>null</var> if no error occured
	 */
	public Throwable getError() {
		return error;
	}
}
