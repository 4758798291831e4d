/*
 * Declares two native calls to the host: one authenticates an admin by password, the other
 * authorizes an admin by authority name.
 */
package com.ibm.sp.restservices.natives;

public class SPNatives {

	/* Natives */
	public static native boolean cdNativeAuthorizeAdmin(String admin, String authority);
	public static native boolean cdNativeAuthenticateAdmin(String admin, String password);
}
