/* Stand-in for the IDE IT crawler library (com.ideit.web): error of a web request. */
package com.ideit.web;

/**
 * Thrown when a {@link WebHandler} is given a job or tree it cannot work on.
 */
public class WebException extends Exception
{
	public WebException(String message)
	{
		super(message);
	}
}
