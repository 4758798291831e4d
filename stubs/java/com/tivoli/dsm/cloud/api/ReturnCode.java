package com.tivoli.dsm.cloud.api;

/**
 * Stand-in for the host's return codes: the int values that RESTServicesHandler hands back.
 */
public enum ReturnCode {
	Success(0),
	InternalError(1);

	private final int value;

	ReturnCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
