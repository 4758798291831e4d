/*
 * Reads from a plain JSON string through the constructor. getName writes it back out as an object
 * with a "name" field.
 */
package com.ibm.sp.restservices.tiering.resources;

/**
 * A named storage pool. Jackson reads it from a JSON string through the constructor.
 */
public class StoragePool {

	private final String name;

	public StoragePool(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
