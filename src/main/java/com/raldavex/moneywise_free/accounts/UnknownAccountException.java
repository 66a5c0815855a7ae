/*
 * Unchecked exception for account problems, with constructors taking a message, a cause, or both.
 */
package com.raldavex.moneywise_free.accounts;

public class UnknownAccountException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknownAccountException(String message) {
		super(message);
	}
	
	public UnknownAccountException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UnknownAccountException(Throwable cause) {
		super(cause);
	}
}
