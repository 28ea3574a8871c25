package com.briberia.xadmin.client;

/**
 * An exception with an error code.
 * 
 */
public class XAdminException extends Exception
{

	/**
	 * Undefined error code.
	 */
	public static final int UNDEFINED = -1;

	/**
	 * An exception is nested into this one.
	 */
	public static final int NESTED = 0;

	/**
	 * The target does not exist.
	 */
	public static final int DOES_NOT_EXIST = 1;

	/**
	 * Changes must be forced at a cluster level.
	 */
	public static final int MUST_FORCE_CLUSTER = 2;
	
	/**
	 * Changes must be forced at a system level.
	 */
	public static final int MUST_FORCE_SYSTEM = 3;

	/**
	 * Stays UNDEFINED (-1) unless the cause-and-code constructor is used; every other constructor
	 * leaves it.
	 */
	private int errorCode = UNDEFINED;
	
	

	/**
	 * Creates a new exception.
	 * 
	 */
	public XAdminException()
	{
	}

	/**
	 * Creates a new exception with the given detail message.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public XAdminException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new exception with the given detail message and cause.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 */
	public XAdminException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates a new exception with the given cause.
	 * 
	 * @param cause
	 *            the cause.
	 */
	public XAdminException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Creates a new exception with the given cause and error code.
	 * 
	 * @param cause
	 *            the cause.
	 * @param errorCode
	 *            the error code.
	 */
	public XAdminException(Throwable cause, int errorCode)
	{
		super(cause);
		// Any int is accepted; nothing checks it against the constants above.
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code.
	 */
	public int getErrorCode()
	{
		// Compare against the constants; NESTED is 0 and UNDEFINED is -1, so the default is not 0.
		return errorCode;
	}

	
}
