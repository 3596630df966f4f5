/*
 * Checked exception that carries an optional integer error code; the code stays -1 unless the
 * two-argument constructor sets it.
 */
package com.calvodex.mdh;

public class MDHException extends Exception
{
	private static final long serialVersionUID = 1L;
	private int errorCode = -1;
	
	public MDHException()
	{
		super();
	}
	
	public MDHException(String msg)
	{
		super(msg);
	}
	
	public MDHException(String msg, int code)
	{
		super(msg);
		errorCode = code;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
}
