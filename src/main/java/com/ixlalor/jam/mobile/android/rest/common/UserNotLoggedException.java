/*
 * A checked exception that offers the four standard Exception constructors and adds no fields or
 * behaviour of its own.
 */
package com.ixlalor.jam.mobile.android.rest.common;

public class UserNotLoggedException extends Exception
{

	private static final long serialVersionUID = 8363739547585274780L;

	public UserNotLoggedException()
	{
		super();
	}

	public UserNotLoggedException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public UserNotLoggedException(String detailMessage)
	{
		super(detailMessage);
	}

	public UserNotLoggedException(Throwable throwable)
	{
		super(throwable);
	}

}
