/*
 * A checked exception that carries only a message and no cause.
 */
package com.ibm.sp.restservices.commands;

public class InvalidCommandTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCommandTypeException(String message) {
		super(message);
	}
}
