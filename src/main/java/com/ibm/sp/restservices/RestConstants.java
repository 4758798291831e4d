/*
 * Holds the two authority strings that are passed on unchanged to the host's check.
 */
package com.ibm.sp.restservices;

/**
 * Authority names that RestUtilities.authorized hands to the host's admin check.
 */
public class RestConstants {

	public static final String SYSTEM_ADMIN = "SYSTEM";

	public static final String STORAGE_RESTRICTED_ADMIN = "STORAGE_RESTRICTED";
}
