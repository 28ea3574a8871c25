/*
 * Authentication-failure subtype of XAdminException. The message constructors prefix
 * "Authentication failed! ", while the no-argument and cause-only constructors add no prefix.
 */
package com.briberia.xadmin.client;

public class XAdminAuthenticationException extends XAdminException {

	private static final long serialVersionUID = 2608141793509561462L;

	private static final String DEFAULT_MSG = "Authentication failed! ";

	public XAdminAuthenticationException() {

	}

	public XAdminAuthenticationException(String message) {
		super(DEFAULT_MSG + message);
	}

	public XAdminAuthenticationException(String message, Throwable cause) {
		super(DEFAULT_MSG + message, cause);
	}

	public XAdminAuthenticationException(Throwable cause) {
		super(cause);
	}
}
